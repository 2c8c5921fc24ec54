// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import java.util.*;

public class CraftLoomAction implements ItemStackRequestAction {
    private final String patternId;
    private final int timesCrafted;

    public CraftLoomAction(String patternId, int timesCrafted) {
        this.patternId = patternId;
        this.timesCrafted = timesCrafted;
    }

    public String getPatternId() {
        return patternId;
    }

    public int getTimesCrafted() {
        return timesCrafted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CraftLoomAction other)) return false;
        return Objects.deepEquals(patternId, other.patternId) && timesCrafted == other.timesCrafted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(patternId, timesCrafted);
    }

    @Override
    public String toString() {
        return "CraftLoomAction(" + "patternId=" + patternId + ", " + "timesCrafted=" + timesCrafted + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.CRAFT_LOOM;
    }
}
