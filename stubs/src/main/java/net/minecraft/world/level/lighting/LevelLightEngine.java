// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** Keeps the light data queued per section; computes nothing. */
public class LevelLightEngine {
    private final LightChunkGetter chunks;
    private final int minSection;
    private final int maxSection;
    private final Map<SectionPos, DataLayer> block = new HashMap<>();
    private final Map<SectionPos, DataLayer> sky = new HashMap<>();

    public LevelLightEngine(LightChunkGetter chunks, int minSection, int maxSection) {
        this.chunks = chunks;
        this.minSection = minSection;
        this.maxSection = maxSection;
    }

    public int getMinLightSection() {
        return minSection;
    }

    public int getMaxLightSection() {
        return maxSection;
    }

    public void checkBlock(BlockPos pos) {
    }

    public int runLightUpdates() {
        return 0;
    }

    public boolean lightOnInColumn(long column) {
        // Always true here, whereas Minecraft answers from the columns it has enabled lighting
        // for.
        return true;
    }

    public void propagateLightSources(ChunkPos pos) {
    }

    /**
     * The flag is ignored here, while Minecraft records it per column.
     */
    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    public void updateSectionStatus(SectionPos pos, boolean onlyAir) {
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        Map<SectionPos, DataLayer> map = layer == LightLayer.SKY ? sky : block;
        if (data == null) map.remove(pos);
        else map.put(pos, data);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Map<SectionPos, DataLayer> map = layer == LightLayer.SKY ? sky : block;
        int fallback = layer == LightLayer.SKY ? 15 : 0;
        return new LayerLightEventListener() {
            @Override
            public DataLayer getDataLayerData(SectionPos pos) {
                return map.get(pos);
            }

            @Override
            public int getLightValue(BlockPos pos) {
                DataLayer data = map.get(SectionPos.of(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
                return data == null ? fallback : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
            }
        };
    }
}
