// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
