// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * Unlike the library's packet, whose equals and hashCode compare the fields, this stub declares
 * neither, so packets compare by identity.
 */
public class AddItemEntityPacket implements BedrockPacket {
    private long uniqueEntityId;
    private long runtimeEntityId;
    private ItemData itemInHand;
    private Vector3f position;
    private Vector3f motion;
    private EntityDataMap metadata = new EntityDataMap();

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }

    public void setUniqueEntityId(long uniqueEntityId) {
        this.uniqueEntityId = uniqueEntityId;
    }

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public ItemData getItemInHand() {
        return itemInHand;
    }

    public void setItemInHand(ItemData itemInHand) {
        this.itemInHand = itemInHand;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public Vector3f getMotion() {
        return motion;
    }

    public void setMotion(Vector3f motion) {
        this.motion = motion;
    }

    public EntityDataMap getMetadata() {
        return metadata;
    }

    public void setMetadata(EntityDataMap metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "AddItemEntityPacket(uniqueEntityId=" + uniqueEntityId + ", runtimeEntityId=" + runtimeEntityId
                + ", itemInHand=" + itemInHand + ", position=" + position + ", motion=" + motion
                + ", metadata=" + metadata + ")";
    }
}
