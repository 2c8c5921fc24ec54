// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.world.inventory.LecternMenu;

public class LecternScreen extends BookViewScreen {
    private final LecternMenu menu;

    public LecternScreen(LecternMenu menu) {
        super(new BookAccess(List.of()));
        this.menu = menu;
    }

    /**
     * Empty here. Minecraft sends the button click to the server.
     */
    private void sendButtonClick(int id) {
    }
}
