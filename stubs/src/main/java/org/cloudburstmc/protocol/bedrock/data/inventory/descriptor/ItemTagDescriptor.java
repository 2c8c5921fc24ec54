// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.descriptor;

import java.util.*;

public class ItemTagDescriptor implements ItemDescriptor {
    private final String itemTag;

    public ItemTagDescriptor(String itemTag) {
        this.itemTag = itemTag;
    }

    public String getItemTag() {
        return itemTag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemTagDescriptor other)) return false;
        return Objects.deepEquals(itemTag, other.itemTag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemTag);
    }

    @Override
    public String toString() {
        return "ItemTagDescriptor(" + "itemTag=" + itemTag + ")";
    }

    @Override
    public ItemDescriptorType getType() {
        return ItemDescriptorType.ITEM_TAG;
    }
}
