// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.projectile;

import java.util.OptionalInt;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.item.ItemStack;

public class FireworkRocketEntity extends Projectile {
    private static final EntityDataAccessor<ItemStack> DATA_ID_FIREWORKS_ITEM = defineId(FireworkRocketEntity.class);
    private static final EntityDataAccessor<OptionalInt> DATA_ATTACHED_TO_TARGET = defineId(FireworkRocketEntity.class);
    private static final EntityDataAccessor<Boolean> DATA_SHOT_AT_ANGLE = defineId(FireworkRocketEntity.class);
}
