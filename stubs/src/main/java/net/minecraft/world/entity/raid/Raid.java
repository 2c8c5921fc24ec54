// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.raid;

import net.minecraft.core.Registry;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPattern;

public class Raid {
    public static ItemStack getOminousBannerInstance(Registry<BannerPattern> patterns) {
        // Empty here; Minecraft builds the ominous banner.
        return ItemStack.EMPTY;
    }
}
