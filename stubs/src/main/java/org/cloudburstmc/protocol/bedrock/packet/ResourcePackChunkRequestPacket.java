// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.UUID;

/**
 * Packets compare by identity here, while the library's Lombok equals compares id, version and
 * index.
 */
public class ResourcePackChunkRequestPacket implements BedrockPacket {
    private UUID packId;
    private String packVersion;
    private int chunkIndex;

    public UUID getPackId() {
        return packId;
    }

    public void setPackId(UUID packId) {
        this.packId = packId;
    }

    public String getPackVersion() {
        return packVersion;
    }

    public void setPackVersion(String packVersion) {
        this.packVersion = packVersion;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public void setChunkIndex(int chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    @Override
    public String toString() {
        return "ResourcePackChunkRequestPacket(packId=" + packId + ", packVersion=" + packVersion
                + ", chunkIndex=" + chunkIndex + ")";
    }
}
