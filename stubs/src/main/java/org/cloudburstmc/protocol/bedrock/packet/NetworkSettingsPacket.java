// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;

/**
 * This stub keeps identity equality, where the library class compares its fields, and overrides
 * neither handle nor getPacketType.
 */
public class NetworkSettingsPacket implements BedrockPacket {
    private int compressionThreshold;
    private PacketCompressionAlgorithm compressionAlgorithm;

    public int getCompressionThreshold() {
        return compressionThreshold;
    }

    public void setCompressionThreshold(int compressionThreshold) {
        this.compressionThreshold = compressionThreshold;
    }

    public PacketCompressionAlgorithm getCompressionAlgorithm() {
        return compressionAlgorithm;
    }

    public void setCompressionAlgorithm(PacketCompressionAlgorithm compressionAlgorithm) {
        this.compressionAlgorithm = compressionAlgorithm;
    }

    @Override
    public String toString() {
        return "NetworkSettingsPacket(compressionThreshold=" + compressionThreshold
                + ", compressionAlgorithm=" + compressionAlgorithm + ")";
    }
}
