// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.FullContainerName;
import java.util.*;

public class ItemStackResponseContainer {
    private final ContainerSlotType container;
    private final List<ItemStackResponseSlot> items;
    private final FullContainerName containerName;

    public ItemStackResponseContainer(ContainerSlotType container, List<ItemStackResponseSlot> items, FullContainerName containerName) {
        this.container = container;
        this.items = items;
        this.containerName = containerName;
    }

    public ContainerSlotType getContainer() {
        return container;
    }

    public List<ItemStackResponseSlot> getItems() {
        return items;
    }

    public FullContainerName getContainerName() {
        return containerName;
    }
}
