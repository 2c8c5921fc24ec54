// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.BlockChangeEntry;

/**
 * Has no sub-chunk position, unlike the library's packet, which also carries chunkX, chunkY and
 * chunkZ.
 */
public class UpdateSubChunkBlocksPacket implements BedrockPacket {
    private List<BlockChangeEntry> standardBlocks = new ArrayList<>();
    private List<BlockChangeEntry> extraBlocks = new ArrayList<>();

    public List<BlockChangeEntry> getStandardBlocks() {
        return standardBlocks;
    }

    public void setStandardBlocks(List<BlockChangeEntry> standardBlocks) {
        this.standardBlocks = standardBlocks;
    }

    public List<BlockChangeEntry> getExtraBlocks() {
        return extraBlocks;
    }

    public void setExtraBlocks(List<BlockChangeEntry> extraBlocks) {
        this.extraBlocks = extraBlocks;
    }

    @Override
    public String toString() {
        return "UpdateSubChunkBlocksPacket(standardBlocks=" + standardBlocks + ", extraBlocks=" + extraBlocks
                + ")";
    }
}
