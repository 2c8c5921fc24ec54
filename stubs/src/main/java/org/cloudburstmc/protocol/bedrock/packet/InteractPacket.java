// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class InteractPacket implements BedrockPacket {
    private Action action;
    private long runtimeEntityId;
    private Vector3f mousePosition;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public Vector3f getMousePosition() {
        return mousePosition;
    }

    public void setMousePosition(Vector3f mousePosition) {
        this.mousePosition = mousePosition;
    }

    public enum Action {
        NONE, INTERACT, DAMAGE, LEAVE_VEHICLE, MOUSEOVER, NPC_OPEN, OPEN_INVENTORY
    }

    @Override
    public String toString() {
        return "InteractPacket(action=" + action + ", runtimeEntityId=" + runtimeEntityId
                + ", mousePosition=" + mousePosition + ")";
    }
}
