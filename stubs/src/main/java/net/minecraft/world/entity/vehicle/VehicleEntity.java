// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.vehicle;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

public abstract class VehicleEntity extends Entity {
    private static final EntityDataAccessor<Integer> DATA_ID_HURT = defineId(VehicleEntity.class);
    private static final EntityDataAccessor<Integer> DATA_ID_HURTDIR = defineId(VehicleEntity.class);
    private static final EntityDataAccessor<Float> DATA_ID_DAMAGE = defineId(VehicleEntity.class);
}
