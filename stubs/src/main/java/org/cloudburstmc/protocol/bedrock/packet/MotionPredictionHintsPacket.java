// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * Unlike the library class, this stub has no field-based equals and overrides neither handle nor
 * getPacketType.
 */
public class MotionPredictionHintsPacket implements BedrockPacket {
    private long runtimeEntityId;
    private Vector3f motion;
    private boolean onGround;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public Vector3f getMotion() {
        return motion;
    }

    public void setMotion(Vector3f motion) {
        this.motion = motion;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    @Override
    public String toString() {
        return "MotionPredictionHintsPacket(runtimeEntityId=" + runtimeEntityId + ", motion=" + motion
                + ", onGround=" + onGround + ")";
    }
}
