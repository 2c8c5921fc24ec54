// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.attribute;

/** A named value a biome or dimension can set. */
public final class EnvironmentAttribute<T> {
    private final String name;

    public EnvironmentAttribute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
