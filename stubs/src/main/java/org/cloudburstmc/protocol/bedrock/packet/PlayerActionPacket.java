// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;

/**
 * With no equals or hashCode, two packets holding the same fields are unequal here, while the
 * library compares them by value.
 */
public class PlayerActionPacket implements BedrockPacket {
    private long runtimeEntityId;
    private PlayerActionType action;
    private Vector3i blockPosition;
    private Vector3i resultPosition;
    private int face;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public PlayerActionType getAction() {
        return action;
    }

    public void setAction(PlayerActionType action) {
        this.action = action;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public Vector3i getResultPosition() {
        return resultPosition;
    }

    public void setResultPosition(Vector3i resultPosition) {
        this.resultPosition = resultPosition;
    }

    public int getFace() {
        return face;
    }

    public void setFace(int face) {
        this.face = face;
    }

    @Override
    public String toString() {
        return "PlayerActionPacket(runtimeEntityId=" + runtimeEntityId + ", action=" + action
                + ", blockPosition=" + blockPosition + ", resultPosition=" + resultPosition + ", face=" + face
                + ")";
    }
}
