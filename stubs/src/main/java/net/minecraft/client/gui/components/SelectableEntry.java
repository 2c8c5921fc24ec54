// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components;

public interface SelectableEntry {


    default boolean mouseOverRightHalf(int relX, int relY, int size) {
        return relX >= size / 2 && relX < size && relY >= 0 && relY < size;
    }
}
