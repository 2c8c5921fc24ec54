// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import java.util.*;

public class MineBlockAction implements ItemStackRequestAction {
    private final int hotbarSlot;
    private final int predictedDurability;
    private final int stackNetworkId;

    public MineBlockAction(int hotbarSlot, int predictedDurability, int stackNetworkId) {
        this.hotbarSlot = hotbarSlot;
        this.predictedDurability = predictedDurability;
        this.stackNetworkId = stackNetworkId;
    }

    public int getHotbarSlot() {
        return hotbarSlot;
    }

    public int getPredictedDurability() {
        return predictedDurability;
    }

    public int getStackNetworkId() {
        return stackNetworkId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MineBlockAction other)) return false;
        return hotbarSlot == other.hotbarSlot && predictedDurability == other.predictedDurability && stackNetworkId == other.stackNetworkId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hotbarSlot, predictedDurability, stackNetworkId);
    }

    @Override
    public String toString() {
        return "MineBlockAction(" + "hotbarSlot=" + hotbarSlot + ", " + "predictedDurability=" + predictedDurability + ", " + "stackNetworkId=" + stackNetworkId + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.MINE_BLOCK;
    }
}
