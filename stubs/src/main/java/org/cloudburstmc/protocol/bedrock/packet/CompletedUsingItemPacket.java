// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemUseType;

public class CompletedUsingItemPacket implements BedrockPacket {
    private int itemId;
    private ItemUseType type;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public ItemUseType getType() {
        return type;
    }

    public void setType(ItemUseType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "CompletedUsingItemPacket(itemId=" + itemId + ", type=" + type + ")";
    }
}
