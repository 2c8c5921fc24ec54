// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class WinScreen extends Screen {
    private final boolean poem;
    private final Runnable onFinished;

    public WinScreen(boolean poem, Runnable onFinished) {
        super(Component.empty());
        this.poem = poem;
        this.onFinished = onFinished;
    }

    @Override
    public void onClose() {
        onFinished.run();
    }
}
