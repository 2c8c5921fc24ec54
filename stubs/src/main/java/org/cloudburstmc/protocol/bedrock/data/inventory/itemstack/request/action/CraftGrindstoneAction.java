// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import java.util.*;

public class CraftGrindstoneAction implements RecipeItemStackRequestAction {
    private final int recipeNetworkId;
    private final int numberOfRequestedCrafts;
    private final int repairCost;

    public CraftGrindstoneAction(int recipeNetworkId, int numberOfRequestedCrafts, int repairCost) {
        this.recipeNetworkId = recipeNetworkId;
        this.numberOfRequestedCrafts = numberOfRequestedCrafts;
        this.repairCost = repairCost;
    }

    public int getRecipeNetworkId() {
        return recipeNetworkId;
    }

    public int getNumberOfRequestedCrafts() {
        return numberOfRequestedCrafts;
    }

    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CraftGrindstoneAction other)) return false;
        return recipeNetworkId == other.recipeNetworkId && numberOfRequestedCrafts == other.numberOfRequestedCrafts && repairCost == other.repairCost;
    }

    @Override
    public int hashCode() {
        return Objects.hash(recipeNetworkId, numberOfRequestedCrafts, repairCost);
    }

    @Override
    public String toString() {
        return "CraftGrindstoneAction(" + "recipeNetworkId=" + recipeNetworkId + ", " + "numberOfRequestedCrafts=" + numberOfRequestedCrafts + ", " + "repairCost=" + repairCost + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.CRAFT_REPAIR_AND_DISENCHANT;
    }
}
