// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.EntityDataAccessor;

public class ThrownTrident extends AbstractArrow {
    private static final EntityDataAccessor<Boolean> ID_FOIL = defineId(ThrownTrident.class);
    private static final EntityDataAccessor<Byte> ID_LOYALTY = defineId(ThrownTrident.class);
}
