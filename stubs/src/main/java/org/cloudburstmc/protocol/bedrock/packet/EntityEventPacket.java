// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityEventType;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class EntityEventPacket implements BedrockPacket {
    private long runtimeEntityId;
    private EntityEventType type;
    private int data;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public EntityEventType getType() {
        return type;
    }

    public void setType(EntityEventType type) {
        this.type = type;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "EntityEventPacket(runtimeEntityId=" + runtimeEntityId + ", type=" + type + ", data=" + data
                + ")";
    }
}
