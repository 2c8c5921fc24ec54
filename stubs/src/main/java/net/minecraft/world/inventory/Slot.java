// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** One slot of a menu; keeps the stack put in it. */
public class Slot {
    public int index;
    private ItemStack item = ItemStack.EMPTY;

    public Slot() {
    }

    public ItemStack getItem() {
        return item;
    }

    public void set(ItemStack stack) {
        this.item = stack;
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }
}
