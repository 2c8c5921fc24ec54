// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class ItemTags {
    public static final TagKey<Item> HARNESSES =
            TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("harnesses"));

    private ItemTags() {
    }
}
