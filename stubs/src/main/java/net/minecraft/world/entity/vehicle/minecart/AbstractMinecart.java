// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.vehicle.minecart;

import java.util.Optional;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractMinecart extends VehicleEntity {
    private static final EntityDataAccessor<Optional<BlockState>> DATA_ID_CUSTOM_DISPLAY_BLOCK = defineId(AbstractMinecart.class);
    private static final EntityDataAccessor<Integer> DATA_ID_DISPLAY_OFFSET = defineId(AbstractMinecart.class);
}
