// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;

public class BlockPickRequestPacket implements BedrockPacket {
    private Vector3i blockPosition;
    private boolean addUserData;
    private int hotbarSlot;

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public boolean isAddUserData() {
        return addUserData;
    }

    public void setAddUserData(boolean addUserData) {
        this.addUserData = addUserData;
    }

    public int getHotbarSlot() {
        return hotbarSlot;
    }

    public void setHotbarSlot(int hotbarSlot) {
        this.hotbarSlot = hotbarSlot;
    }

    @Override
    public String toString() {
        return "BlockPickRequestPacket(blockPosition=" + blockPosition + ", addUserData=" + addUserData
                + ", hotbarSlot=" + hotbarSlot + ")";
    }
}
