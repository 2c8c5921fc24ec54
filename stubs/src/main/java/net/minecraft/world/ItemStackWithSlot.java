// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStackWithSlot input) {
            // Always errors here; Minecraft's codec encodes slot and stack.
            return DataResult.error("Item stacks are not serialized by this stand-in");
        }
    };
}
