/*
 * Offsets the camera by MotorController's render offset for the camera's entity whenever
 * alignWithEntity sets the camera position.
 */
package dev.talrorix.mixin.movement;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.talrorix.physics.MotorController;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Shifts the camera position by the render offset that
 * {@link MotorController} reports for the camera's entity.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @WrapOperation(
            method = "alignWithEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V"))
    private void talrorix$smoothCorrections(Camera camera, double x, double y, double z, Operation<Void> original) {
        // A non-null offset is read as x, y and z at indices 0 to 2. For a target of (10, 64, 5)
        // and an offset of (0.2, 0, -0.1), the camera lands at (10.2, 64, 4.9).
        double[] offset = MotorController.get().renderOffset(camera.entity());
        if (offset == null) {
            original.call(camera, x, y, z);
        } else {
            original.call(camera, x + offset[0], y + offset[1], z + offset[2]);
        }
    }
}
