package dev.talrorix.mixin.interaction;

import dev.talrorix.translate.interaction.BedrockBreakTime;
import dev.talrorix.translate.interaction.client.BreakTimeCalculator;
import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bedrock break timing for the local player while parity is on: the per-tick destroy
 * progress comes from the Bedrock break-time model.
 */
@Mixin(BlockBehaviour.class)
public abstract class BlockBehaviourMixin {

    /** Instant breaks report 1.0; anything slower stays just below it. */
    @Inject(method = "getDestroyProgress", at = @At("HEAD"), cancellable = true)
    private void talrorix$bedrockDestroyProgress(BlockState state, Player player,
            BlockGetter level, BlockPos pos, CallbackInfoReturnable<Float> cir) {
        // Other players, or parity off, keep vanilla destroy progress.
        if (!(player instanceof LocalPlayer) || !ClientInteraction.parity()) return;
        final double perTick = BedrockBreakTime.progressPerTick(
            BreakTimeCalculator.damage(player, state, level, pos));
        // Only a rate of 1.0 or more reports exactly 1.0; e.g. 0.99995 is capped to 0.9999, so the
        // break needs a second tick.
        cir.setReturnValue(perTick >= 1.0 ? 1.0F : (float) Math.min(perTick, 0.9999));
    }
}
