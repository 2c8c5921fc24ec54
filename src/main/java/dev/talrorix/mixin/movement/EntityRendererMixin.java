package dev.talrorix.mixin.movement;

import dev.talrorix.physics.MotorController;
import dev.talrorix.translate.entity.client.ClientEntityVisuals;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shifts an entity's rendered position by the render offset that
 * {@link MotorController} reports for it, and drops the name tags a Bedrock server hid
 * ({@link ClientEntityVisuals#hidesName}).
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {

    /**
     * Applied at TAIL, after the render state is filled, so the offset adds to the already
     * computed render position. The entity's real position is untouched.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void talrorix$smoothCorrections(Entity entity, EntityRenderState state, float partialTicks, CallbackInfo ci) {
        double[] offset = MotorController.get().renderOffset(entity);
        // No offset means the render state is left exactly as extracted.
        if (offset == null) {
            return;
        }
        state.x += offset[0];
        state.y += offset[1];
        state.z += offset[2];
    }

    /** At TAIL the name tag is already extracted; a hidden one is removed from the state. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void talrorix$hiddenName(Entity entity, EntityRenderState state, float partialTicks, CallbackInfo ci) {
        if (ClientEntityVisuals.hidesName(entity)) {
            state.nameTag = null;
        }
    }
}
