// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe;

import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.CraftingDataType;
import java.util.*;

public class MultiRecipeData implements NetworkRecipeData {
    private final UUID uuid;
    private final int netId;

    public MultiRecipeData(UUID uuid, int netId) {
        this.uuid = uuid;
        this.netId = netId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getNetId() {
        return netId;
    }

    @Override
    public CraftingDataType getType() {
        return CraftingDataType.MULTI;
    }
}
