// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.HandSlot;

public class AnimatePacket implements BedrockPacket {
    private long runtimeEntityId;
    private Action action;
    private float rowingTime;
    private float data;
    private SwingSource swingSource;
    private HandSlot hand;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public float getRowingTime() {
        return rowingTime;
    }

    public void setRowingTime(float rowingTime) {
        this.rowingTime = rowingTime;
    }

    public float getData() {
        return data;
    }

    public void setData(float data) {
        this.data = data;
    }

    public SwingSource getSwingSource() {
        return swingSource;
    }

    public void setSwingSource(SwingSource swingSource) {
        this.swingSource = swingSource;
    }

    public HandSlot getHand() {
        return hand;
    }

    public void setHand(HandSlot hand) {
        this.hand = hand;
    }

    public enum Action {
        NO_ACTION, SWING_ARM, WAKE_UP, CRITICAL_HIT, MAGIC_CRITICAL_HIT, ROW_RIGHT, ROW_LEFT
    }

    public enum SwingSource {
        NONE, BUILD, MINE, INTERACT, ATTACK, USE_ITEM, THROW_ITEM, DROP_ITEM, EVENT
    }

    @Override
    public String toString() {
        return "AnimatePacket(runtimeEntityId=" + runtimeEntityId + ", action=" + action
                + ", rowingTime=" + rowingTime + ", data=" + data + ", swingSource=" + swingSource
                + ", hand=" + hand + ")";
    }
}
