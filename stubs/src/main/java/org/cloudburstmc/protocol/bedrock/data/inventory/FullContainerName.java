// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

import java.util.*;

public class FullContainerName {
    private final ContainerSlotType container;
    private final Integer dynamicId;

    public FullContainerName(ContainerSlotType container, Integer dynamicId) {
        this.container = container;
        this.dynamicId = dynamicId;
    }

    public ContainerSlotType getContainer() {
        return container;
    }

    public Integer getDynamicId() {
        return dynamicId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FullContainerName other)) return false;
        return Objects.deepEquals(container, other.container) && Objects.deepEquals(dynamicId, other.dynamicId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container, dynamicId);
    }

    @Override
    public String toString() {
        return "FullContainerName(" + "container=" + container + ", " + "dynamicId=" + dynamicId + ")";
    }
}
