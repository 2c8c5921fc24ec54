// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;

public class Cushion extends Entity {
    private static final EntityDataAccessor<DyeColor> DATA_COLOR = defineId(Cushion.class);
}
