// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens;

public final class LoadingDotsText {
    private static final String[] FRAMES = {"O o o", "o O o", "o o O", "o O o"};

    private LoadingDotsText() {
    }

    public static String get(long millis) {
        return FRAMES[(int) (millis / 300L % FRAMES.length)];
    }
}
