// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityProperties;

/**
 * Equality here is by identity, while the library's packet compares its fields.
 */
public class SetEntityDataPacket implements BedrockPacket {
    private long runtimeEntityId;
    private EntityDataMap metadata = new EntityDataMap();
    private EntityProperties properties = new EntityProperties();
    private long tick;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public EntityDataMap getMetadata() {
        return metadata;
    }

    public void setMetadata(EntityDataMap metadata) {
        this.metadata = metadata;
    }

    public EntityProperties getProperties() {
        return properties;
    }

    public void setProperties(EntityProperties properties) {
        this.properties = properties;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    @Override
    public String toString() {
        return "SetEntityDataPacket(runtimeEntityId=" + runtimeEntityId + ", metadata=" + metadata
                + ", properties=" + properties + ", tick=" + tick + ")";
    }
}
