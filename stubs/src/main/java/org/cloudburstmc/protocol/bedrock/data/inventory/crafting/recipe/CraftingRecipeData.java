// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorWithCount;
import java.util.*;

public interface CraftingRecipeData extends NetworkRecipeData {
    String getId();

    List<ItemDescriptorWithCount> getIngredients();

    List<ItemData> getResults();

    UUID getUuid();

    String getTag();

    int getPriority();
}
