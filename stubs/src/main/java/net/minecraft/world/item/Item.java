// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;

public class Item {
    /** The item of each block that has one. */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    String name = "minecraft:unknown";
    int maxStackSize = 64;
    int maxDamage;
    Item craftingRemainder;
    Holder.Reference<Item> holder;

    public Item() {
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return holder;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public ItemStackTemplate getCraftingRemainder() {
        return craftingRemainder == null ? null : new ItemStackTemplate(craftingRemainder);
    }

    public String getDescriptionId() {
        // Block items get an item. key here too, so minecraft:stone gives item.minecraft.stone,
        // not block.minecraft.stone.
        return "item." + name.replace(':', '.');
    }

    @Override
    public String toString() {
        return name;
    }
}
