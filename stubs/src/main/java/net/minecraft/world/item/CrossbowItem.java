// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.items().isEmpty();
    }

    /** Ticks to draw: 25 without Quick Charge. */
    public static int getChargeDuration(ItemStack stack, LivingEntity user) {
        // Fixed here; enchantments and the user are ignored.
        return 25;
    }
}
