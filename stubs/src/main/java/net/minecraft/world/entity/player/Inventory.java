// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private int selected;

    public int getContainerSize() { return 41; }
    /**
     * Always EMPTY in this stub, whereas Minecraft returns the stack held in that slot.
     */
    public ItemStack getItem(int slot) { return ItemStack.EMPTY; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { this.selected = slot; }
}
