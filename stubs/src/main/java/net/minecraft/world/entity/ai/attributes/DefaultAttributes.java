// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.Set;

import net.minecraft.world.entity.EntityType;

/** No game data here: no type has default attributes, and its supplier is empty. */
public class DefaultAttributes {
    private static final AttributeSupplier EMPTY = new AttributeSupplier(Set.of());

    public static AttributeSupplier getSupplier(EntityType<?> type) { return EMPTY; }

    public static boolean hasSupplier(EntityType<?> type) { return false; }
}
