// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.ContainerMixData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.PotionMixData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.MultiRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.ShapedRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.ShapelessRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.SmithingTransformRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.SmithingTrimRecipeData;

/**
 * Unlike the library class, whose Lombok equals and hashCode compare fields, equality here is by
 * identity, and this stub declares no handle or getPacketType method.
 */
public class CraftingDataPacket implements BedrockPacket {
    private List<ShapedRecipeData> shapedData = new ArrayList<>();
    private List<ShapelessRecipeData> shapelessData = new ArrayList<>();
    private List<ShapelessRecipeData> shapelessUserData = new ArrayList<>();
    private List<MultiRecipeData> multiData = new ArrayList<>();
    private List<SmithingTransformRecipeData> smithingTransformData = new ArrayList<>();
    private List<SmithingTrimRecipeData> smithingTrimData = new ArrayList<>();
    private List<PotionMixData> potionMixData = new ArrayList<>();
    private List<ContainerMixData> containerMixData = new ArrayList<>();
    private boolean cleanRecipes;

    public List<ShapedRecipeData> getShapedData() {
        return shapedData;
    }

    public void setShapedData(List<ShapedRecipeData> shapedData) {
        this.shapedData = shapedData;
    }

    public List<ShapelessRecipeData> getShapelessData() {
        return shapelessData;
    }

    public void setShapelessData(List<ShapelessRecipeData> shapelessData) {
        this.shapelessData = shapelessData;
    }

    public List<ShapelessRecipeData> getShapelessUserData() {
        return shapelessUserData;
    }

    public void setShapelessUserData(List<ShapelessRecipeData> shapelessUserData) {
        this.shapelessUserData = shapelessUserData;
    }

    public List<MultiRecipeData> getMultiData() {
        return multiData;
    }

    public void setMultiData(List<MultiRecipeData> multiData) {
        this.multiData = multiData;
    }

    public List<SmithingTransformRecipeData> getSmithingTransformData() {
        return smithingTransformData;
    }

    public void setSmithingTransformData(List<SmithingTransformRecipeData> smithingTransformData) {
        this.smithingTransformData = smithingTransformData;
    }

    public List<SmithingTrimRecipeData> getSmithingTrimData() {
        return smithingTrimData;
    }

    public void setSmithingTrimData(List<SmithingTrimRecipeData> smithingTrimData) {
        this.smithingTrimData = smithingTrimData;
    }

    public List<PotionMixData> getPotionMixData() {
        return potionMixData;
    }

    public void setPotionMixData(List<PotionMixData> potionMixData) {
        this.potionMixData = potionMixData;
    }

    public List<ContainerMixData> getContainerMixData() {
        return containerMixData;
    }

    public void setContainerMixData(List<ContainerMixData> containerMixData) {
        this.containerMixData = containerMixData;
    }

    public boolean isCleanRecipes() {
        return cleanRecipes;
    }

    public void setCleanRecipes(boolean cleanRecipes) {
        this.cleanRecipes = cleanRecipes;
    }

    @Override
    public String toString() {
        return "CraftingDataPacket(shapedData=" + shapedData + ", shapelessData=" + shapelessData
                + ", shapelessUserData=" + shapelessUserData + ", multiData=" + multiData
                + ", smithingTransformData=" + smithingTransformData
                + ", smithingTrimData=" + smithingTrimData + ", potionMixData=" + potionMixData
                + ", containerMixData=" + containerMixData + ", cleanRecipes=" + cleanRecipes + ")";
    }
}
