// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientboundLevelChunkPacketData {
    private final Map<Heightmap.Types, long[]> heightmaps;
    private final byte[] buffer;
    private final List<BlockEntityInfo> blockEntitiesData;

    /**
     * Private with no factory, so it cannot be built outside this class, unlike the game's public
     * constructor taking a level chunk.
     */
    private ClientboundLevelChunkPacketData(Map<Heightmap.Types, long[]> heightmaps, byte[] buffer,
            List<BlockEntityInfo> blockEntitiesData) {
        this.heightmaps = heightmaps;
        this.buffer = buffer;
        this.blockEntitiesData = blockEntitiesData;
    }

    public Map<Heightmap.Types, long[]> getHeightmaps() {
        return heightmaps;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public List<BlockEntityInfo> getBlockEntitiesData() {
        return blockEntitiesData;
    }

    static class BlockEntityInfo {
        final byte packedXZ;
        final short y;
        final BlockEntityType<?> type;
        final Optional<CompoundTag> tag;

        private BlockEntityInfo(byte packedXZ, short y, BlockEntityType<?> type, Optional<CompoundTag> tag) {
            this.packedXZ = packedXZ;
            this.y = y;
            this.type = type;
            this.tag = tag;
        }
    }
}
