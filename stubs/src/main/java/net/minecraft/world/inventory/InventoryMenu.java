// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.inventory;

/** The player's own inventory menu (container id 0). */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(null, 0);
        for (int i = 0; i < 46; i++) addSlot(new Slot());
    }
}
