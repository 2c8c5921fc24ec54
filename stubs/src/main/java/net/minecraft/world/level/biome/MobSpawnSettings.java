// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.biome;

public final class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings();

    private MobSpawnSettings() {
    }
}
