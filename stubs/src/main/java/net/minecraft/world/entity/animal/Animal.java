// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.item.ItemStack;

public abstract class Animal extends AgeableMob {
    /**
     * Abstract in the game; here false for every stack.
     */
    public boolean isFood(ItemStack stack) { return false; }
}
