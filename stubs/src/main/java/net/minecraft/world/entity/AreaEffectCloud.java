// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;

public class AreaEffectCloud extends Entity {
    private static final EntityDataAccessor<Float> DATA_RADIUS = defineId(AreaEffectCloud.class);
    private static final EntityDataAccessor<Boolean> DATA_WAITING = defineId(AreaEffectCloud.class);
    private static final EntityDataAccessor<ParticleOptions> DATA_PARTICLE = defineId(AreaEffectCloud.class);
}
