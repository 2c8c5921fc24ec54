// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class EntityPickRequestPacket implements BedrockPacket {
    private long runtimeEntityId;
    private int hotbarSlot;
    private boolean withData;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public int getHotbarSlot() {
        return hotbarSlot;
    }

    public void setHotbarSlot(int hotbarSlot) {
        this.hotbarSlot = hotbarSlot;
    }

    public boolean isWithData() {
        return withData;
    }

    public void setWithData(boolean withData) {
        this.withData = withData;
    }

    @Override
    public String toString() {
        return "EntityPickRequestPacket(runtimeEntityId=" + runtimeEntityId + ", hotbarSlot=" + hotbarSlot
                + ", withData=" + withData + ")";
    }
}
