// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.inventory;

public class CrafterMenu extends AbstractContainerMenu {
    private final boolean[] disabled = new boolean[9];

    public CrafterMenu(int containerId) {
        super(MenuType.CRAFTER_3x3, containerId);
    }

    public void setSlotState(int slot, boolean enabled) {
        if (slot >= 0 && slot < disabled.length) disabled[slot] = !enabled;
    }
}
