// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.biome;

public final class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings();

    private BiomeGenerationSettings() {
    }
}
