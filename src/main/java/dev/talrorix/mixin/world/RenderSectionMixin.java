/*
 * Ties section meshing to ClientLight and LightProbe, keyed by the section's sectionNode.
 * hasAllNeighbors is forced to answer false while ClientLight reports that key as waiting. Each
 * call to createCompileTask is reported to LightProbe together with the current client level.
 */
package dev.talrorix.mixin.world;

import dev.talrorix.translate.world.light.ClientLight;
import dev.talrorix.translate.world.light.LightProbe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Section meshing and chunk light: a section whose column still waits for its light is not
 * meshed for the first time yet, and each mesh build is reported to {@link LightProbe}.
 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection")
public abstract class RenderSectionMixin {
    @Shadow private long sectionNode;

    /**
     * Java meshes an unbuilt section only once all its neighbours are there; a column still
     * waiting for light is treated the same way, so it is meshed once lit.
     */
    @Inject(method = "hasAllNeighbors", at = @At("HEAD"), cancellable = true)
    private void talrorix$waitForLight(CallbackInfoReturnable<Boolean> cir) {
        if (ClientLight.waitsForLight(sectionNode)) {
            // Only false is ever forced; when the column is not waiting, the vanilla neighbour
            // check still decides.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "createCompileTask", at = @At("HEAD"))
    private void talrorix$compiling(CallbackInfoReturnable<?> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level there is nothing to report against, so the probe is skipped.
        if (level != null) {
            LightProbe.compiling(level, sectionNode);
        }
    }
}
