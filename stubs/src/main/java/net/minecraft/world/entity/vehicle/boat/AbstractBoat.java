// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.vehicle.VehicleEntity;

public abstract class AbstractBoat extends VehicleEntity {
    private static final EntityDataAccessor<Boolean> DATA_ID_PADDLE_LEFT = defineId(AbstractBoat.class);
    private static final EntityDataAccessor<Boolean> DATA_ID_PADDLE_RIGHT = defineId(AbstractBoat.class);
    private static final EntityDataAccessor<Integer> DATA_ID_BUBBLE_TIME = defineId(AbstractBoat.class);
}
