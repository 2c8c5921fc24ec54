// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import java.util.*;

public class CraftRecipeAction implements RecipeItemStackRequestAction {
    private final int recipeNetworkId;
    private final int numberOfRequestedCrafts;

    public CraftRecipeAction(int recipeNetworkId, int numberOfRequestedCrafts) {
        this.recipeNetworkId = recipeNetworkId;
        this.numberOfRequestedCrafts = numberOfRequestedCrafts;
    }

    public int getRecipeNetworkId() {
        return recipeNetworkId;
    }

    public int getNumberOfRequestedCrafts() {
        return numberOfRequestedCrafts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CraftRecipeAction other)) return false;
        return recipeNetworkId == other.recipeNetworkId && numberOfRequestedCrafts == other.numberOfRequestedCrafts;
    }

    @Override
    public int hashCode() {
        return Objects.hash(recipeNetworkId, numberOfRequestedCrafts);
    }

    @Override
    public String toString() {
        return "CraftRecipeAction(" + "recipeNetworkId=" + recipeNetworkId + ", " + "numberOfRequestedCrafts=" + numberOfRequestedCrafts + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.CRAFT_RECIPE;
    }
}
