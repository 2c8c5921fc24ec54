// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe;

import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.CraftingDataType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorWithCount;

public class SmithingTransformRecipeData implements NetworkRecipeData {
    private final String id;
    private final ItemDescriptorWithCount template;
    private final ItemDescriptorWithCount base;
    private final ItemDescriptorWithCount addition;
    private final ItemData result;
    private final String tag;
    private final int netId;

    public SmithingTransformRecipeData(String id, ItemDescriptorWithCount template, ItemDescriptorWithCount base, ItemDescriptorWithCount addition, ItemData result, String tag, int netId) {
        this.id = id;
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
        this.tag = tag;
        this.netId = netId;
    }

    public String getId() {
        return id;
    }

    public ItemDescriptorWithCount getTemplate() {
        return template;
    }

    public ItemDescriptorWithCount getBase() {
        return base;
    }

    public ItemDescriptorWithCount getAddition() {
        return addition;
    }

    public ItemData getResult() {
        return result;
    }

    public String getTag() {
        return tag;
    }

    public int getNetId() {
        return netId;
    }

    @Override
    public CraftingDataType getType() {
        return CraftingDataType.SMITHING_TRANSFORM;
    }
}
