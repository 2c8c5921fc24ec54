// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * This stub keeps Object's identity equality, where the library class compares all fields, and
 * overrides neither handle nor getPacketType.
 */
public class MoveEntityAbsolutePacket implements BedrockPacket {
    private long runtimeEntityId;
    private Vector3f position;
    private Vector3f rotation;
    private boolean onGround;
    private boolean teleported;
    private boolean forceCompletion;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public Vector3f getRotation() {
        return rotation;
    }

    public void setRotation(Vector3f rotation) {
        this.rotation = rotation;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isTeleported() {
        return teleported;
    }

    public void setTeleported(boolean teleported) {
        this.teleported = teleported;
    }

    public boolean isForceCompletion() {
        return forceCompletion;
    }

    public void setForceCompletion(boolean forceCompletion) {
        this.forceCompletion = forceCompletion;
    }

    @Override
    public String toString() {
        return "MoveEntityAbsolutePacket(runtimeEntityId=" + runtimeEntityId + ", position=" + position
                + ", rotation=" + rotation + ", onGround=" + onGround + ", teleported=" + teleported
                + ", forceCompletion=" + forceCompletion + ")";
    }
}
