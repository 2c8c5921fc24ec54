// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;

/** An item kind, count and component changes, from which stacks are made. */
public record ItemStackTemplate(Holder<Item> item, int count, DataComponentMap components) {
    public ItemStackTemplate(Item item) {
        this(item.builtInRegistryHolder(), 1, new ItemStack(item).getComponentsPatch());
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack");
        return new ItemStackTemplate(stack.typeHolder(), stack.getCount(), stack.getComponentsPatch());
    }

    public ItemStack create() {
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(components);
        return stack;
    }
}
