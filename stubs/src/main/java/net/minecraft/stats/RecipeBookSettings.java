// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.stats;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.inventory.RecipeBookType;

public final class RecipeBookSettings {
    private final Map<RecipeBookType, Boolean> open = new EnumMap<>(RecipeBookType.class);
    private final Map<RecipeBookType, Boolean> filtering = new EnumMap<>(RecipeBookType.class);

    public void setOpen(RecipeBookType type, boolean value) {
        open.put(type, value);
    }

    public void setFiltering(RecipeBookType type, boolean value) {
        filtering.put(type, value);
    }

    public boolean isOpen(RecipeBookType type) {
        return open.getOrDefault(type, false);
    }

    public boolean isFiltering(RecipeBookType type) {
        return filtering.getOrDefault(type, false);
    }

    public RecipeBookSettings copy() {
        RecipeBookSettings out = new RecipeBookSettings();
        out.open.putAll(open);
        out.filtering.putAll(filtering);
        return out;
    }
}
