// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequestSlotData;
import java.util.*;

public class PlaceAction implements TransferItemStackRequestAction {
    private final int count;
    private final ItemStackRequestSlotData source;
    private final ItemStackRequestSlotData destination;

    public PlaceAction(int count, ItemStackRequestSlotData source, ItemStackRequestSlotData destination) {
        this.count = count;
        this.source = source;
        this.destination = destination;
    }

    public int getCount() {
        return count;
    }

    public ItemStackRequestSlotData getSource() {
        return source;
    }

    public ItemStackRequestSlotData getDestination() {
        return destination;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaceAction other)) return false;
        return count == other.count && Objects.deepEquals(source, other.source) && Objects.deepEquals(destination, other.destination);
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, source, destination);
    }

    @Override
    public String toString() {
        return "PlaceAction(" + "count=" + count + ", " + "source=" + source + ", " + "destination=" + destination + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.PLACE;
    }
}
