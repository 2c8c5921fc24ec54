// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class LecternMenu extends AbstractContainerMenu {
    /**
     * Never set here, so getBook stays empty and getPage 0.
     */
    private ItemStack book = ItemStack.EMPTY;
    private int page;

    public LecternMenu(int containerId) {
        super(MenuType.LECTERN, containerId);
    }

    public ItemStack getBook() {
        return book;
    }

    public int getPage() {
        return page;
    }
}
