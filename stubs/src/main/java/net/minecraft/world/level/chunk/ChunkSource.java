// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements LightChunkGetter {
    public abstract LevelChunk getChunk(int x, int z, boolean load);

    public boolean hasChunk(int x, int z) {
        return getChunk(x, z, false) != null;
    }

    public abstract LevelLightEngine getLightEngine();

    @Override
    public LightChunk getChunkForLighting(int x, int z) {
        return getChunk(x, z, false);
    }
}
