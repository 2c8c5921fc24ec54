// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.Item;

/** The items that may fill one recipe slot. */
public final class Ingredient {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    public static Ingredient of(Stream<? extends Item> items) {
        return new Ingredient(List.copyOf(items.toList()));
    }

    public List<Item> items() {
        return items;
    }
}
