package dev.talrorix.mixin.pack;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a part's children map so pack overlays can look up parts by name. */
@Mixin(ModelPart.class)
public interface ModelPartAccessor {
    /**
     * Returns the part's own map rather than a copy, so changes to it change the model.
     */
    @Accessor("children")
    Map<String, ModelPart> talrorix$children();
}
