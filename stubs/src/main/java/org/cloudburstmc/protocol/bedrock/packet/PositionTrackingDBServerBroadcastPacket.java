// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.nbt.NbtMap;

/**
 * Equality is by identity here; the library's Lombok equals compares action, id and tag.
 */
public class PositionTrackingDBServerBroadcastPacket implements BedrockPacket {
    private Action action;
    private int trackingId;
    private NbtMap tag;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public int getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(int trackingId) {
        this.trackingId = trackingId;
    }

    public NbtMap getTag() {
        return tag;
    }

    public void setTag(NbtMap tag) {
        this.tag = tag;
    }

    public enum Action {
        UPDATE, DESTROY, NOT_FOUND
    }

    @Override
    public String toString() {
        return "PositionTrackingDBServerBroadcastPacket(action=" + action + ", trackingId=" + trackingId
                + ", tag=" + tag + ")";
    }
}
