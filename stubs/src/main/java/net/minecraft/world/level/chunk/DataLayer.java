// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

/** 4096 light levels (0-15); a new layer has no data, so every level reads 0. */
public class DataLayer {
    private byte[] data;

    public DataLayer() {
    }

    public int get(int x, int y, int z) {
        if (data == null) return 0;
        int i = y << 8 | z << 4 | x;
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public boolean isEmpty() {
        return data == null;
    }

    public boolean isDefinitelyHomogenous() {
        return data == null;
    }
}
