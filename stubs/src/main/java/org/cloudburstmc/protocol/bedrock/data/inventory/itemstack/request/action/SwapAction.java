// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequestSlotData;
import java.util.*;

public class SwapAction implements ItemStackRequestAction {
    private final ItemStackRequestSlotData source;
    private final ItemStackRequestSlotData destination;

    public SwapAction(ItemStackRequestSlotData source, ItemStackRequestSlotData destination) {
        this.source = source;
        this.destination = destination;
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
        if (!(o instanceof SwapAction other)) return false;
        return Objects.deepEquals(source, other.source) && Objects.deepEquals(destination, other.destination);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, destination);
    }

    @Override
    public String toString() {
        return "SwapAction(" + "source=" + source + ", " + "destination=" + destination + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.SWAP;
    }
}
