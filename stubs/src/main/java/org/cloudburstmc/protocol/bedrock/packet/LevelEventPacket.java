// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.LevelEventType;

/**
 * No equals or hashCode is defined, so packets compare by identity here, unlike the library class,
 * which compares fields.
 */
public class LevelEventPacket implements BedrockPacket {
    private Vector3f position;
    private int data;
    private LevelEventType type;

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    /** Generic so a caller may read the type as the concrete enum it expects. */
    @SuppressWarnings("unchecked")
    public <T extends LevelEventType> T getType() {
        return (T) type;
    }

    public void setType(LevelEventType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "LevelEventPacket(position=" + position + ", data=" + data + ", type=" + type + ")";
    }
}
