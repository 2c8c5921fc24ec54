package dev.talrorix.mixin.pack;

import dev.talrorix.translate.pack.client.PackOverlayLayer;
import dev.talrorix.translate.pack.client.PackOverlays;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the pack overlay layer to every living-entity renderer and fills its parts each frame. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    @Shadow
    @Final
    protected List<RenderLayer<?, ?>> layers;

    /**
     * Runs at TAIL, after the constructor has added its own layers, so the overlay layer ends up
     * last in the list.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void talrorix$packOverlayLayer(CallbackInfo ci) {
        // The double cast is needed because the mixin class does not implement RenderLayerParent,
        // but at runtime this is the renderer, which does.
        layers.add(new PackOverlayLayer((RenderLayerParent) (Object) this));
    }

    /** At TAIL, once java filled the render state, the overlay layer's parts are refilled. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void talrorix$packOverlays(LivingEntity entity, LivingEntityRenderState state, float partialTicks,
            CallbackInfo ci) {
        PackOverlays.extract(entity, state, partialTicks);
    }
}
