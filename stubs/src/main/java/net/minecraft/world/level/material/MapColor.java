// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);

    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    /**
     * Only five colors are registered here, so every other id gives NONE and a packed color of 0,
     * whereas Minecraft defines many more.
     */
    public static MapColor byId(int id) {
        MapColor c = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
        return c == null ? NONE : c;
    }

    /** ARGB for a packed id: color id << 2 | brightness (0-3). */
    public static int getColorFromPackedId(int packed) {
        MapColor c = byId(packed >> 2);
        if (c == NONE) return 0;
        int mod = switch (packed & 3) {
            case 0 -> 180;
            case 1 -> 220;
            case 2 -> 255;
            default -> 135;
        };
        int r = (c.col >> 16 & 255) * mod / 255, g = (c.col >> 8 & 255) * mod / 255, b = (c.col & 255) * mod / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
