/*
 * Gives every living-entity render state a list of bound pack overlays. The state then satisfies
 * PackOverlayHolder, so code that casts it can reach the list.
 */
package dev.talrorix.mixin.pack;

import dev.talrorix.translate.pack.client.PackOverlayHolder;
import dev.talrorix.translate.pack.client.PackOverlays;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries the pack overlays bound to a living entity's render state. */
@Mixin(LivingEntityRenderState.class)
public abstract class LivingEntityRenderStateMixin implements PackOverlayHolder {
    /**
     * Final, so each state keeps the same list object for its whole life.
     */
    @Unique
    private final List<PackOverlays.Bound> talrorix$packOverlays = new ArrayList<>();

    @Override
    public List<PackOverlays.Bound> talrorix$packOverlays() {
        // Hands back the field itself, so changes through it show on the state.
        return talrorix$packOverlays;
    }
}
