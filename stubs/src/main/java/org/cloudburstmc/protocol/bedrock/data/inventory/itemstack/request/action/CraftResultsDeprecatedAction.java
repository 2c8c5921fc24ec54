// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import java.util.*;

public class CraftResultsDeprecatedAction implements ItemStackRequestAction {
    private final ItemData[] resultItems;
    private final int timesCrafted;

    public CraftResultsDeprecatedAction(ItemData[] resultItems, int timesCrafted) {
        this.resultItems = resultItems;
        this.timesCrafted = timesCrafted;
    }

    public ItemData[] getResultItems() {
        return resultItems;
    }

    public int getTimesCrafted() {
        return timesCrafted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CraftResultsDeprecatedAction other)) return false;
        return Objects.deepEquals(resultItems, other.resultItems) && timesCrafted == other.timesCrafted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(resultItems), timesCrafted);
    }

    @Override
    public String toString() {
        return "CraftResultsDeprecatedAction(" + "resultItems=" + Arrays.toString(resultItems) + ", " + "timesCrafted=" + timesCrafted + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.CRAFT_RESULTS_DEPRECATED;
    }
}
