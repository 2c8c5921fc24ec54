// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerType;

/**
 * Unlike the library class, equals here uses identity, not field values, and there is no handle or
 * getPacketType method.
 */
public class ContainerOpenPacket implements BedrockPacket {
    private byte id;
    private ContainerType type;
    private Vector3i blockPosition;
    private long uniqueEntityId;

    public byte getId() {
        return id;
    }

    public void setId(byte id) {
        this.id = id;
    }

    public ContainerType getType() {
        return type;
    }

    public void setType(ContainerType type) {
        this.type = type;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }

    public void setUniqueEntityId(long uniqueEntityId) {
        this.uniqueEntityId = uniqueEntityId;
    }

    @Override
    public String toString() {
        return "ContainerOpenPacket(id=" + id + ", type=" + type + ", blockPosition=" + blockPosition
                + ", uniqueEntityId=" + uniqueEntityId + ")";
    }
}
