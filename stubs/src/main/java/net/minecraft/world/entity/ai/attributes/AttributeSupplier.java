// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.Set;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Set<Holder<Attribute>> attributes;

    AttributeSupplier(Set<Holder<Attribute>> attributes) {
        this.attributes = Set.copyOf(attributes);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.contains(attribute); }
}
