// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class AnvilScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public AnvilScreen(AbstractContainerMenu menu, Component title) {
        super(menu, title);
    }
}
