// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.Map;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipePropertySet;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;

public record ClientboundUpdateRecipesPacket(
        Map<ResourceKey<RecipePropertySet>, RecipePropertySet> itemSets,
        SelectableRecipe.SingleInputSet<StonecutterRecipe> stonecutterRecipes) implements Packet<PacketListener> {
}
