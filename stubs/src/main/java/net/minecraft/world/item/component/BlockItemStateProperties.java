// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/** Block state property values carried by an item, by property name. */
public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> out = new LinkedHashMap<>(properties);
        out.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(out));
    }

    public <T extends Comparable<T>> T get(Property<T> property) {
        String name = properties.get(property.getName());
        if (name == null) return null;
        for (T value : property.getPossibleValues()) if (property.getName(value).equals(name)) return value;
        return null;
    }
}
