// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

/** An enchantment definition: its max level, anvil cost and base cost per level. */
public record Enchantment(int maxLevel, int anvilCost, int minCostBase, int minCostPerLevel) {
    /**
     * Only a repeat clashes here; Minecraft also checks exclusive sets.
     */
    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b);
    }

    /**
     * Always true here; Minecraft checks the item against the supported items.
     */
    public boolean canEnchant(ItemStack stack) {
        return true;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getAnvilCost() {
        return anvilCost;
    }

    public int getMinCost(int level) {
        return minCostBase + minCostPerLevel * (level - 1);
    }
}
