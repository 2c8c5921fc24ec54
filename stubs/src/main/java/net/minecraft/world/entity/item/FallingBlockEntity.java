// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

public class FallingBlockEntity extends Entity {
    private static final EntityDataAccessor<BlockPos> DATA_START_POS = defineId(FallingBlockEntity.class);
}
