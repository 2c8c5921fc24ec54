// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Packets compare by identity here, unlike the library's field-based equals.
 */
public class PositionTrackingDBClientRequestPacket implements BedrockPacket {
    private Action action;
    private int trackingId;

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

    public enum Action {
        QUERY
    }

    @Override
    public String toString() {
        return "PositionTrackingDBClientRequestPacket(action=" + action + ", trackingId=" + trackingId + ")";
    }
}
