// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.FullContainerName;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * No equals or hashCode is defined, so packets compare by identity here, unlike the library class,
 * which compares fields.
 */
public class InventorySlotPacket implements BedrockPacket {
    private int containerId;
    private int slot;
    private ItemData item;
    private FullContainerName containerNameData;

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public ItemData getItem() {
        return item;
    }

    public void setItem(ItemData item) {
        this.item = item;
    }

    public FullContainerName getContainerNameData() {
        return containerNameData;
    }

    public void setContainerNameData(FullContainerName containerNameData) {
        this.containerNameData = containerNameData;
    }

    @Override
    public String toString() {
        return "InventorySlotPacket(containerId=" + containerId + ", slot=" + slot + ", item=" + item
                + ", containerNameData=" + containerNameData + ")";
    }
}
