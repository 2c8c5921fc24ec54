// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;

/**
 * Equality is by identity in this stub, unlike the CloudburstMC library, which compares by field.
 */
public class ToggleCrafterSlotRequestPacket implements BedrockPacket {
    private Vector3i blockPosition;
    private byte slot;
    private boolean disabled;

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public byte getSlot() {
        return slot;
    }

    public void setSlot(byte slot) {
        this.slot = slot;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "ToggleCrafterSlotRequestPacket(blockPosition=" + blockPosition + ", slot=" + slot
                + ", disabled=" + disabled + ")";
    }
}
