// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster;

import java.util.Optional;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class Enderman extends Monster {
    private static final EntityDataAccessor<Optional<BlockState>> DATA_CARRY_STATE = defineId(Enderman.class);
    private static final EntityDataAccessor<Boolean> DATA_CREEPY = defineId(Enderman.class);
}
