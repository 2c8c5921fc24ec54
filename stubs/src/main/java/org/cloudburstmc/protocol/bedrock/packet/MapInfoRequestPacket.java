// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Equality here is by identity, unlike the library's field-based equals.
 */
public class MapInfoRequestPacket implements BedrockPacket {
    private long uniqueMapId;

    public long getUniqueMapId() {
        return uniqueMapId;
    }

    public void setUniqueMapId(long uniqueMapId) {
        this.uniqueMapId = uniqueMapId;
    }

    @Override
    public String toString() {
        return "MapInfoRequestPacket(uniqueMapId=" + uniqueMapId + ")";
    }
}
