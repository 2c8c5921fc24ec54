/*
 * Hooks two camera calculations while a session is active. After vanilla aligns the camera with
 * its entity, CameraController is handed the vanilla position, rotation and detached flag for the
 * local player. Any pose it returns is written back into the camera. After vanilla computes field
 * of view, that value is passed through CameraController.fov. Outside a session neither hook
 * changes anything.
 */
package dev.talrorix.mixin.hud;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.hud.client.CameraController;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Camera parity mixin: while a session is active, the local player's camera pose and
 * field of view come from {@link CameraController}.
 */
@Mixin(Camera.class)
abstract class CameraMixin {

    @Shadow private Entity entity;
    @Shadow private Vec3 position;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private boolean detached;
    @Shadow private boolean isPanoramicMode;

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    /** Runs at the end of {@code alignWithEntity} and replaces the vanilla pose when the controller supplies one. */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void talrorix$bedrockCamera(float partialTicks, CallbackInfo ci) {
        // Outside a session the vanilla pose stands untouched.
        if (!SessionManager.isActive()) return;
        final Entity cameraEntity = this.entity;
        // Only the local player's own camera is altered; a null camera entity, or any other entity
        // the camera follows, keeps the vanilla pose.
        if (cameraEntity == null || cameraEntity != Minecraft.getInstance().player) return;

        // The controller receives the pose vanilla has just computed, along with partialTicks.
        final CameraController.Pose pose = CameraController.pose(
            cameraEntity, this.position, this.yRot, this.xRot, this.detached, partialTicks);
        // A null pose means the controller has nothing to apply, so vanilla's result is kept.
        if (pose == null) return;
        // Goes through the shadowed setters rather than the fields, so any work those vanilla
        // methods do alongside storing the values still runs.
        this.setRotation(pose.yaw(), pose.pitch());
        this.setPosition(pose.position());
        this.detached = pose.detached();
    }

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void talrorix$bedrockFov(float partialTicks, CallbackInfoReturnable<Float> cir) {
        // Panoramic mode keeps the vanilla field of view, as does play outside a session.
        if (this.isPanoramicMode || !SessionManager.isActive()) return;
        // At RETURN the vanilla result is readable via getReturnValueF, and the controller's
        // output replaces it as the method's result.
        cir.setReturnValue(CameraController.fov(cir.getReturnValueF()));
    }
}
