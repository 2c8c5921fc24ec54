// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.projectile.Projectile;

public abstract class AbstractArrow extends Projectile {
    private static final EntityDataAccessor<Byte> ID_FLAGS = defineId(AbstractArrow.class);
    private static final EntityDataAccessor<Boolean> IN_GROUND = defineId(AbstractArrow.class);
}
