// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class SetLastHurtByPacket implements BedrockPacket {
    private int entityTypeId;

    public int getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(int entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    @Override
    public String toString() {
        return "SetLastHurtByPacket(entityTypeId=" + entityTypeId + ")";
    }
}
