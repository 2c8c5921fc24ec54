// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Equality is by identity in this stub, unlike the CloudburstMC library, which compares packets by
 * field.
 */
public class TakeItemEntityPacket implements BedrockPacket {
    private long itemRuntimeEntityId;
    private long runtimeEntityId;

    public long getItemRuntimeEntityId() {
        return itemRuntimeEntityId;
    }

    public void setItemRuntimeEntityId(long itemRuntimeEntityId) {
        this.itemRuntimeEntityId = itemRuntimeEntityId;
    }

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    @Override
    public String toString() {
        return "TakeItemEntityPacket(itemRuntimeEntityId=" + itemRuntimeEntityId
                + ", runtimeEntityId=" + runtimeEntityId + ")";
    }
}
