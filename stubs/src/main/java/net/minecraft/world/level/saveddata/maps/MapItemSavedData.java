// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.saveddata.maps;

public final class MapItemSavedData {
    private MapItemSavedData() {
    }

    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
    }
}
