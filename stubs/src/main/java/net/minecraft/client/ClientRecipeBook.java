// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client;

import net.minecraft.stats.RecipeBookSettings;
import net.minecraft.world.inventory.RecipeBookType;

public class ClientRecipeBook {
    private final RecipeBookSettings settings = new RecipeBookSettings();

    public void setOpen(RecipeBookType type, boolean open) {
        settings.setOpen(type, open);
    }

    public void setFiltering(RecipeBookType type, boolean filtering) {
        settings.setFiltering(type, filtering);
    }

}
