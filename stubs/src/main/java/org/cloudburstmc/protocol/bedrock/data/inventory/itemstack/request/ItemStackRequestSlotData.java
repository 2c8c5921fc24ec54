// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.FullContainerName;
import java.util.*;

public class ItemStackRequestSlotData {
    private final ContainerSlotType container;
    private final int slot;
    private final int stackNetworkId;
    private final FullContainerName containerName;

    public ItemStackRequestSlotData(ContainerSlotType container, int slot, int stackNetworkId, FullContainerName containerName) {
        this.container = container;
        this.slot = slot;
        this.stackNetworkId = stackNetworkId;
        this.containerName = containerName;
    }

    public ContainerSlotType getContainer() {
        return container;
    }

    public int getSlot() {
        return slot;
    }

    public int getStackNetworkId() {
        return stackNetworkId;
    }

    public FullContainerName getContainerName() {
        return containerName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemStackRequestSlotData other)) return false;
        return Objects.deepEquals(container, other.container) && slot == other.slot && stackNetworkId == other.stackNetworkId && Objects.deepEquals(containerName, other.containerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container, slot, stackNetworkId, containerName);
    }

    @Override
    public String toString() {
        return "ItemStackRequestSlotData(" + "container=" + container + ", " + "slot=" + slot + ", " + "stackNetworkId=" + stackNetworkId + ", " + "containerName=" + containerName + ")";
    }
}
