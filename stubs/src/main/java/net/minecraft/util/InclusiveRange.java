// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.util;

public record InclusiveRange<T extends Comparable<T>>(T minInclusive, T maxInclusive) {
    public InclusiveRange(T value) {
        this(value, value);
    }
}
