// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        // The text is only kept in this field; the client writes it to the system clipboard
        // through the window.
        this.clipboard = text;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        var screen = minecraft.gui.screen();
        if (screen == null) return;
        if (action == 1) screen.keyPressed(event);
        else if (action == 0) screen.keyReleased(event);
    }

    public void charTyped(long window, CharacterEvent event) {
        var screen = Minecraft.getInstance().gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
