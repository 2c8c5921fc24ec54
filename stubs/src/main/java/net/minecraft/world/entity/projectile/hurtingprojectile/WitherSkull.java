// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.projectile.Projectile;

public class WitherSkull extends Projectile {
    private static final EntityDataAccessor<Boolean> DATA_DANGEROUS = defineId(WitherSkull.class);
}
