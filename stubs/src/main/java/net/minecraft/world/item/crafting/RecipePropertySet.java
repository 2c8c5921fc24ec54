// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The ingredients a station accepts, under a key. */
public final class RecipePropertySet {
    private static final ResourceKey<Registry<RecipePropertySet>> TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe_property_set"));
    public static final ResourceKey<RecipePropertySet> SMITHING_BASE = key("smithing_base");
    public static final ResourceKey<RecipePropertySet> SMITHING_TEMPLATE = key("smithing_template");
    public static final ResourceKey<RecipePropertySet> SMITHING_ADDITION = key("smithing_addition");
    public static final ResourceKey<RecipePropertySet> FURNACE_INPUT = key("furnace_input");
    public static final ResourceKey<RecipePropertySet> BLAST_FURNACE_INPUT = key("blast_furnace_input");
    public static final ResourceKey<RecipePropertySet> SMOKER_INPUT = key("smoker_input");
    public static final ResourceKey<RecipePropertySet> CAMPFIRE_INPUT = key("campfire_input");
    public static final ResourceKey<RecipePropertySet> BREWING_INPUTS = key("brewing_inputs");
    public static final ResourceKey<RecipePropertySet> BREWING_REAGENTS = key("brewing_reagents");

    private final List<Ingredient> ingredients;

    private RecipePropertySet(List<Ingredient> ingredients) {
        this.ingredients = ingredients;
    }

    private static ResourceKey<RecipePropertySet> key(String name) {
        return ResourceKey.create(TYPE, Identifier.withDefaultNamespace(name));
    }

    /**
     * Keeps the ingredients as given, whereas Minecraft flattens them into a set of items.
     */
    public static RecipePropertySet create(Collection<Ingredient> ingredients) {
        return new RecipePropertySet(List.copyOf(ingredients));
    }
}
