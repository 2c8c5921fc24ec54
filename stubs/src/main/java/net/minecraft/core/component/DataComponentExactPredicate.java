// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataComponentExactPredicate {
    private final Map<DataComponentType<?>, Object> expected;

    private DataComponentExactPredicate(Map<DataComponentType<?>, Object> expected) {
        this.expected = expected;
    }

    /** Matches the given components' current values in {@code components}. */
    public static DataComponentExactPredicate someOf(DataComponentMap components, DataComponentType<?>... types) {
        Map<DataComponentType<?>, Object> expected = new LinkedHashMap<>();
        for (DataComponentType<?> type : types) {
            Object value = components.get(type);
            if (value != null) expected.put(type, value);
        }
        return new DataComponentExactPredicate(expected);
    }

    public Map<DataComponentType<?>, Object> expected() {
        return expected;
    }
}
