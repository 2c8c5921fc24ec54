// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean leftPressed;

    public boolean isMouseGrabbed() {
        // Always false here; the client reports whether the cursor is captured by the window.
        return false;
    }

    private void handleAccumulatedMovement() {
    }

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public void onButton(long window, MouseButtonInfo info, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        int button = switch (info.button()) {
            case 1 -> 0;
            case 3 -> 1;
            default -> info.button();
        };
        if (button == 0) leftPressed = action == 1;
        var screen = minecraft.gui.screen();
        if (screen == null) return;
        var windowInfo = minecraft.getWindow();
        // xpos and ypos are never set in this stub, so every event carries 0,0; the client updates
        // them on each cursor move.
        double x = xpos * windowInfo.getGuiScaledWidth() / windowInfo.getScreenWidth();
        double y = ypos * windowInfo.getGuiScaledHeight() / windowInfo.getScreenHeight();
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, info.modifiers()));
        if (action == 1) screen.mouseClicked(event, false);
        else screen.mouseReleased(event);
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Minecraft minecraft = Minecraft.getInstance();
        var screen = minecraft.gui.screen();
        if (screen == null) return;
        var windowInfo = minecraft.getWindow();
        double x = xpos * windowInfo.getGuiScaledWidth() / windowInfo.getScreenWidth();
        double y = ypos * windowInfo.getGuiScaledHeight() / windowInfo.getScreenHeight();
        screen.mouseScrolled(x, y, xOffset, yOffset);
    }
}
