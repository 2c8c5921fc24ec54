// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.PassengerOfBlockArguments;

public class SetPassengerOfBlockPacket implements BedrockPacket {
    private long entityUniqueId;
    private PassengerOfBlockArguments data;

    public long getEntityUniqueId() {
        return entityUniqueId;
    }

    public void setEntityUniqueId(long entityUniqueId) {
        this.entityUniqueId = entityUniqueId;
    }

    public PassengerOfBlockArguments getData() {
        return data;
    }

    public void setData(PassengerOfBlockArguments data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SetPassengerOfBlockPacket(entityUniqueId=" + entityUniqueId + ", data=" + data + ")";
    }
}
