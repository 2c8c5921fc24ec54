// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** A component that keeps the tag it was made from. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * Keeps the caller's tag without copying it, while Minecraft's of copies it.
     */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag);
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }
}
