/*
 * Lets MotorController override two Entity behaviours. Turn is skipped entirely while the camera
 * is locked for the entity, and isLocalClientAuthoritative returns false for an entity it reports
 * as a server-driven vehicle.
 */
package dev.talrorix.mixin.movement;

import dev.talrorix.physics.MotorController;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityMixin {

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void talrorix$cameraLock(double deltaYRot, double deltaXRot, CallbackInfo ci) {
        if (MotorController.get().cameraLocked((Entity) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "isLocalClientAuthoritative", at = @At("HEAD"), cancellable = true)
    private void talrorix$serverDrivenVehicle(CallbackInfoReturnable<Boolean> cir) {
        if (MotorController.get().serverDrivenVehicle((Entity) (Object) this)) {
            // Only ever forces false; when the check fails, the original method decides as usual.
            cir.setReturnValue(false);
        }
    }
}
