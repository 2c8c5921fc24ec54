// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    /** The value's name as written in a state string, e.g. "true", "3", "north". */
    public abstract String getName(T value);

    /** The value whose name is given, if any. */
    public java.util.Optional<T> getValue(String name) {
        for (T value : getPossibleValues()) if (getName(value).equals(name)) return java.util.Optional.of(value);
        return java.util.Optional.empty();
    }

    /** The value a state starts with. */
    public T defaultValue() {
        return getPossibleValues().getFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
