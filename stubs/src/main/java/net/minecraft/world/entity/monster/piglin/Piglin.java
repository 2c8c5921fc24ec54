// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Piglin extends AbstractPiglin {
    private static final EntityDataAccessor<Boolean> DATA_BABY_ID = defineId(Piglin.class);
    private static final EntityDataAccessor<Boolean> DATA_IS_CHARGING_CROSSBOW = defineId(Piglin.class);
    private static final EntityDataAccessor<Boolean> DATA_IS_DANCING = defineId(Piglin.class);
}
