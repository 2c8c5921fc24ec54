// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /**
     * Always 0 here, while Minecraft reads the stack's riptide strength.
     */
    public static float getTridentSpinAttackStrength(ItemStack stack, LivingEntity entity) {
        return 0.0F;
    }
}
