// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Creeper extends Monster {
    private static final EntityDataAccessor<Integer> DATA_SWELL_DIR = defineId(Creeper.class);
    private static final EntityDataAccessor<Boolean> DATA_IS_POWERED = defineId(Creeper.class);
    private static final EntityDataAccessor<Boolean> DATA_IS_IGNITED = defineId(Creeper.class);
}
