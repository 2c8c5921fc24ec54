// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequestSlotData;
import java.util.*;

public class ConsumeAction implements ItemStackRequestAction {
    private final int count;
    private final ItemStackRequestSlotData source;

    public ConsumeAction(int count, ItemStackRequestSlotData source) {
        this.count = count;
        this.source = source;
    }

    public int getCount() {
        return count;
    }

    public ItemStackRequestSlotData getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConsumeAction other)) return false;
        return count == other.count && Objects.deepEquals(source, other.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, source);
    }

    @Override
    public String toString() {
        return "ConsumeAction(" + "count=" + count + ", " + "source=" + source + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.CONSUME;
    }
}
