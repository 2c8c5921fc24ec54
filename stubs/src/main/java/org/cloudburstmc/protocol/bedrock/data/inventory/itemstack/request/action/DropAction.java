// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequestSlotData;
import java.util.*;

public class DropAction implements ItemStackRequestAction {
    private final int count;
    private final ItemStackRequestSlotData source;
    private final boolean randomly;

    public DropAction(int count, ItemStackRequestSlotData source, boolean randomly) {
        this.count = count;
        this.source = source;
        this.randomly = randomly;
    }

    public int getCount() {
        return count;
    }

    public ItemStackRequestSlotData getSource() {
        return source;
    }

    public boolean isRandomly() {
        return randomly;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DropAction other)) return false;
        return count == other.count && Objects.deepEquals(source, other.source) && randomly == other.randomly;
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, source, randomly);
    }

    @Override
    public String toString() {
        return "DropAction(" + "count=" + count + ", " + "source=" + source + ", " + "randomly=" + randomly + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.DROP;
    }
}
