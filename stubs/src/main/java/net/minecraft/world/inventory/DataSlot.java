// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);
}
