// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.descriptor;

import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import java.util.*;

public class DefaultDescriptor implements ItemDescriptor {
    private final ItemDefinition itemId;
    private final int auxValue;

    public DefaultDescriptor(ItemDefinition itemId, int auxValue) {
        this.itemId = itemId;
        this.auxValue = auxValue;
    }

    public ItemDefinition getItemId() {
        return itemId;
    }

    public int getAuxValue() {
        return auxValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultDescriptor other)) return false;
        return Objects.deepEquals(itemId, other.itemId) && auxValue == other.auxValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, auxValue);
    }

    @Override
    public String toString() {
        return "DefaultDescriptor(" + "itemId=" + itemId + ", " + "auxValue=" + auxValue + ")";
    }

    public String getIdentifier() {
        return itemId == null ? null : itemId.getIdentifier();
    }

    @Override
    public ItemDescriptorType getType() {
        return ItemDescriptorType.DEFAULT;
    }
}
