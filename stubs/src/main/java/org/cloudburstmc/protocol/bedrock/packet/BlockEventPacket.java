// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;

public class BlockEventPacket implements BedrockPacket {
    private Vector3i blockPosition;
    private int eventType;
    private int eventData;

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getEventData() {
        return eventData;
    }

    public void setEventData(int eventData) {
        this.eventData = eventData;
    }

    @Override
    public String toString() {
        return "BlockEventPacket(blockPosition=" + blockPosition + ", eventType=" + eventType
                + ", eventData=" + eventData + ")";
    }
}
