// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe;

import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.CraftingDataType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorWithCount;
import java.util.*;

public class ShapedRecipeData implements CraftingRecipeData {
    private final CraftingDataType type;
    private final String id;
    private final int width;
    private final int height;
    private final List<ItemDescriptorWithCount> ingredients;
    private final List<ItemData> results;
    private final UUID uuid;
    private final String tag;
    private final int priority;
    private final int netId;
    private final boolean assumeSymmetry;

    public ShapedRecipeData(CraftingDataType type, String id, int width, int height, List<ItemDescriptorWithCount> ingredients, List<ItemData> results, UUID uuid, String tag, int priority, int netId, boolean assumeSymmetry) {
        this.type = type;
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.results = results;
        this.uuid = uuid;
        this.tag = tag;
        this.priority = priority;
        this.netId = netId;
        this.assumeSymmetry = assumeSymmetry;
    }

    public CraftingDataType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<ItemDescriptorWithCount> getIngredients() {
        return ingredients;
    }

    public List<ItemData> getResults() {
        return results;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getTag() {
        return tag;
    }

    public int getPriority() {
        return priority;
    }

    public int getNetId() {
        return netId;
    }

    public boolean isAssumeSymmetry() {
        return assumeSymmetry;
    }
}
