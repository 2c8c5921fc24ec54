// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import java.util.*;

public class CraftRecipeOptionalAction implements RecipeItemStackRequestAction {
    private final int recipeNetworkId;
    private final int filteredStringIndex;

    public CraftRecipeOptionalAction(int recipeNetworkId, int filteredStringIndex) {
        this.recipeNetworkId = recipeNetworkId;
        this.filteredStringIndex = filteredStringIndex;
    }

    public int getRecipeNetworkId() {
        return recipeNetworkId;
    }

    public int getFilteredStringIndex() {
        return filteredStringIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CraftRecipeOptionalAction other)) return false;
        return recipeNetworkId == other.recipeNetworkId && filteredStringIndex == other.filteredStringIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(recipeNetworkId, filteredStringIndex);
    }

    @Override
    public String toString() {
        return "CraftRecipeOptionalAction(" + "recipeNetworkId=" + recipeNetworkId + ", " + "filteredStringIndex=" + filteredStringIndex + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.CRAFT_RECIPE_OPTIONAL;
    }
}
