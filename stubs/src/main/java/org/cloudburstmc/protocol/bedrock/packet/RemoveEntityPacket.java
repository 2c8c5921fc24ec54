// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Equality is by identity, unlike the library's Lombok equals.
 */
public class RemoveEntityPacket implements BedrockPacket {
    private long uniqueEntityId;

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }

    public void setUniqueEntityId(long uniqueEntityId) {
        this.uniqueEntityId = uniqueEntityId;
    }

    @Override
    public String toString() {
        return "RemoveEntityPacket(uniqueEntityId=" + uniqueEntityId + ")";
    }
}
