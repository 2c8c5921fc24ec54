// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * Packets compare by identity here, unlike the library's Lombok-generated field-based equals.
 */
public class PlayerLocationPacket implements BedrockPacket {
    private Type type;
    private long targetEntityId;
    private Vector3f position;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(long targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public enum Type {
        COORDINATES, HIDE
    }

    @Override
    public String toString() {
        return "PlayerLocationPacket(type=" + type + ", targetEntityId=" + targetEntityId
                + ", position=" + position + ")";
    }
}
