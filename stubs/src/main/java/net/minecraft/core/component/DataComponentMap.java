// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.component;

public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);
}
