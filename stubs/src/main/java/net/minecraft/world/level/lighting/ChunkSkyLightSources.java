// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.lighting;

/** The lowest Y that open sky reaches in each column of a chunk (all columns start at the bottom). */
public class ChunkSkyLightSources {
    private final int[] lowest = new int[256];

    public ChunkSkyLightSources(int minY) {
        java.util.Arrays.fill(lowest, minY);
    }

    /**
     * Always minY here, unlike Minecraft's tracked value.
     */
    public int getLowestSourceY(int x, int z) {
        return lowest[z << 4 | x];
    }
}
