// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

/** Item cooldowns; none are ever started here. */
public class ItemCooldowns {
    public boolean isOnCooldown(ItemStack stack) {
        return false;
    }
}
