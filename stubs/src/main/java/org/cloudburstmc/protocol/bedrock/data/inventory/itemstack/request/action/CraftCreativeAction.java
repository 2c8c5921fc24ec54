// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import java.util.*;

public class CraftCreativeAction implements ItemStackRequestAction {
    private final int creativeItemNetworkId;
    private final int numberOfRequestedCrafts;

    public CraftCreativeAction(int creativeItemNetworkId, int numberOfRequestedCrafts) {
        this.creativeItemNetworkId = creativeItemNetworkId;
        this.numberOfRequestedCrafts = numberOfRequestedCrafts;
    }

    public int getCreativeItemNetworkId() {
        return creativeItemNetworkId;
    }

    public int getNumberOfRequestedCrafts() {
        return numberOfRequestedCrafts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CraftCreativeAction other)) return false;
        return creativeItemNetworkId == other.creativeItemNetworkId && numberOfRequestedCrafts == other.numberOfRequestedCrafts;
    }

    @Override
    public int hashCode() {
        return Objects.hash(creativeItemNetworkId, numberOfRequestedCrafts);
    }

    @Override
    public String toString() {
        return "CraftCreativeAction(" + "creativeItemNetworkId=" + creativeItemNetworkId + ", " + "numberOfRequestedCrafts=" + numberOfRequestedCrafts + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.CRAFT_CREATIVE;
    }
}
