// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    protected final int minSectionY;
    private final ChunkSkyLightSources skyLightSources;

    protected ChunkAccess(ChunkPos chunkPos, int minSectionY, LevelChunkSection[] sections) {
        this.chunkPos = chunkPos;
        this.minSectionY = minSectionY;
        this.sections = sections;
        this.skyLightSources = new ChunkSkyLightSources(minSectionY << 4);
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return minSectionY + index;
    }

    @Override
    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }
}
