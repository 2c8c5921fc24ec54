// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.UUID;

/**
 * No equals or hashCode, so equality is by identity, while the library's Lombok equals compares
 * all four fields.
 */
public class ResourcePackDataInfoPacket implements BedrockPacket {
    private UUID packId;
    private String packVersion;
    private long chunkCount;
    private long compressedPackSize;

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

    public long getChunkCount() {
        return chunkCount;
    }

    public void setChunkCount(long chunkCount) {
        this.chunkCount = chunkCount;
    }

    public long getCompressedPackSize() {
        return compressedPackSize;
    }

    public void setCompressedPackSize(long compressedPackSize) {
        this.compressedPackSize = compressedPackSize;
    }

    @Override
    public String toString() {
        return "ResourcePackDataInfoPacket(packId=" + packId + ", packVersion=" + packVersion
                + ", chunkCount=" + chunkCount + ", compressedPackSize=" + compressedPackSize + ")";
    }
}
