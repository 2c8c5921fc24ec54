// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import org.cloudburstmc.math.vector.Vector3i;

public class PlayerBlockActionData {
    private PlayerActionType action;
    private Vector3i blockPosition;
    private int face;

    public PlayerBlockActionData() {
    }

    public PlayerBlockActionData(PlayerActionType action, Vector3i blockPosition, int face) {
        this.action = action;
        this.blockPosition = blockPosition;
        this.face = face;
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

    public int getFace() {
        return face;
    }

    public void setFace(int face) {
        this.face = face;
    }
}
