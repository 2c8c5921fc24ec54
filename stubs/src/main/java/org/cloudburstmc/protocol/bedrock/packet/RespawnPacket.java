// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * Equality here is by identity, while the library's packet compares field by field.
 */
public class RespawnPacket implements BedrockPacket {
    private Vector3f position;
    private State state;
    private long runtimeEntityId;

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public enum State {
        SERVER_SEARCHING, SERVER_READY, CLIENT_READY
    }

    @Override
    public String toString() {
        return "RespawnPacket(position=" + position + ", state=" + state
                + ", runtimeEntityId=" + runtimeEntityId + ")";
    }
}
