/*
 * Lets MotorController take over the living-entity movement step and tells it about riptide
 * launches. The step hook replaces vanilla's aiStep only when the motor reports it ran the step
 * itself. The riptide hook passes on any player and leaves it to the motor to act only for the
 * local one.
 */
package dev.talrorix.mixin.movement;

import dev.talrorix.physics.MotorController;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the local player's movement step to {@link MotorController} and reports riptide launches.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * When the motor ran the step (the local player under Bedrock physics), Java's own step is
     * skipped; for every other entity it returns false and vanilla runs.
     */
    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void talrorix$runMotor(CallbackInfo ci) {
        // Cancelling at HEAD skips all of vanilla's aiStep for this call, so the motor then owns
        // the entire step.
        if (MotorController.get().runMotor((LivingEntity) (Object) this)) {
            ci.cancel();
        }
    }

    /** A trident's riptide starts the auto spin attack; the motor only acts for the local player. */
    @Inject(method = "startAutoSpinAttack", at = @At("HEAD"))
    private void talrorix$riptide(int ticks, float damage, ItemStack stack, CallbackInfo ci) {
        // Only players are reported. Other entities starting a spin attack are ignored here.
        if ((Object) this instanceof Player player) {
            MotorController.get().onRiptide(player, stack);
        }
    }
}
