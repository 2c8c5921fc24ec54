// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.data.worldgen.biome;

import java.awt.Color;

public final class OverworldBiomes {
    private OverworldBiomes() {
    }

    /** Sky colour for a biome temperature: bluer when cold, paler when hot. */
    public static int calculateSkyColor(float temperature) {
        float t = Math.clamp(temperature / 3.0F, -1.0F, 1.0F);
        return Color.HSBtoRGB(0.62222224F - t * 0.05F, 0.5F + t * 0.1F, 1.0F) & 0xFFFFFF;
    }
}
