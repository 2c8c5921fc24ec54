// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ItemStackLinkedSet {
    private ItemStackLinkedSet() {
    }

    /** An insertion-ordered set where stacks of the same item and components count as equal. */
    public static Set<ItemStack> createTypeAndComponentsSet() {
        // Only add and contains match by item and components here; remove still compares by
        // identity.
        return new LinkedHashSet<>() {
            @Override
            public boolean add(ItemStack stack) {
                for (ItemStack s : this) if (ItemStack.isSameItemSameComponents(s, stack)) return false;
                return super.add(stack);
            }

            @Override
            public boolean contains(Object o) {
                if (!(o instanceof ItemStack stack)) return false;
                for (ItemStack s : this) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
                return false;
            }
        };
    }
}
