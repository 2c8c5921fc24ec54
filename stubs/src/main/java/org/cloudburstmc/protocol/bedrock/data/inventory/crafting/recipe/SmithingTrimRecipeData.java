// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe;

import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.CraftingDataType;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorWithCount;

public class SmithingTrimRecipeData implements NetworkRecipeData {
    private final String id;
    private final ItemDescriptorWithCount base;
    private final ItemDescriptorWithCount addition;
    private final ItemDescriptorWithCount template;
    private final String tag;
    private final int netId;

    public SmithingTrimRecipeData(String id, ItemDescriptorWithCount base, ItemDescriptorWithCount addition, ItemDescriptorWithCount template, String tag, int netId) {
        this.id = id;
        this.base = base;
        this.addition = addition;
        this.template = template;
        this.tag = tag;
        this.netId = netId;
    }

    public String getId() {
        return id;
    }

    public ItemDescriptorWithCount getBase() {
        return base;
    }

    public ItemDescriptorWithCount getAddition() {
        return addition;
    }

    public ItemDescriptorWithCount getTemplate() {
        return template;
    }

    public String getTag() {
        return tag;
    }

    public int getNetId() {
        return netId;
    }

    @Override
    public CraftingDataType getType() {
        return CraftingDataType.SMITHING_TRIM;
    }
}
