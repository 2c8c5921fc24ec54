/*
 * Blocks entity interactions that MotorController rejects by returning PASS from
 * MultiPlayerGameMode.interact before its body runs.
 */
package dev.talrorix.mixin.movement;

import dev.talrorix.physics.MotorController;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels an entity interaction with {@link InteractionResult#PASS} when
 * {@link MotorController} reports that the mount should be blocked.
 */
@Mixin(value = MultiPlayerGameMode.class, priority = 900)
public abstract class MountLockMixin {

    /**
     * Runs at HEAD, so a blocked interaction never reaches the original logic. The check receives
     * the stack in the interacting hand, so the same entity can be allowed or refused depending on
     * what is held.
     */
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void talrorix$mountLock(Player player, Entity entity, EntityHitResult hit, InteractionHand hand,
                                    CallbackInfoReturnable<InteractionResult> cir) {
        if (MotorController.get().blocksMount(player, entity, player.getItemInHand(hand))) {
            // Setting the return value on a cancellable HEAD injector ends interact here with
            // PASS.
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
