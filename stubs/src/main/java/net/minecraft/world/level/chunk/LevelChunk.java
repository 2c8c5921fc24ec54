// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos chunkPos, int minSectionY, LevelChunkSection[] sections) {
        super(chunkPos, minSectionY, sections);
    }
}
