package dev.talrorix.mixin.pack;

import dev.talrorix.translate.pack.PackBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FallingParticlesLeavesBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the leaves' {@code animateTick} for states that {@link PackBlocks} marks as quiet.
 *
 * <p>Targeted on both leaf classes, so the cancel runs whichever {@code animateTick} is used.
 */
@Mixin({LeavesBlock.class, FallingParticlesLeavesBlock.class})
public abstract class LeavesBlockMixin {
    // Injected at HEAD, so a quiet state spawns no leaf particles at all; once cancelled, the
    // vanilla body never runs.
    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true)
    private void talrorix$quietCarrier(BlockState state, Level level, BlockPos pos, RandomSource random,
            CallbackInfo ci) {
        // Any other state falls through to the normal animation unchanged.
        if (PackBlocks.quietsLeaves(state)) {
            ci.cancel();
        }
    }
}
