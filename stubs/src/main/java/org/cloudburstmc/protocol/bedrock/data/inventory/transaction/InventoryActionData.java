// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.transaction;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

public class InventoryActionData {
    private final InventorySource source;
    private final int slot;
    private final ItemData fromItem;
    private final ItemData toItem;
    private final int stackNetworkId;

    public InventoryActionData(InventorySource source, int slot, ItemData fromItem, ItemData toItem, int stackNetworkId) {
        this.source = source;
        this.slot = slot;
        this.fromItem = fromItem;
        this.toItem = toItem;
        this.stackNetworkId = stackNetworkId;
    }

    public InventorySource getSource() {
        return source;
    }

    public int getSlot() {
        return slot;
    }

    public ItemData getFromItem() {
        return fromItem;
    }

    public ItemData getToItem() {
        return toItem;
    }

    public int getStackNetworkId() {
        return stackNetworkId;
    }

    public InventoryActionData(InventorySource source, int slot, ItemData fromItem, ItemData toItem) {
        this(source, slot, fromItem, toItem, 0);
    }
}
