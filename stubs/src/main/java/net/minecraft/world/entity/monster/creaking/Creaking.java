// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.creaking;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Monster;

public class Creaking extends Monster {
    private static final EntityDataAccessor<Boolean> CAN_MOVE = defineId(Creaking.class);
    private static final EntityDataAccessor<Boolean> IS_ACTIVE = defineId(Creaking.class);
    private static final EntityDataAccessor<Boolean> IS_TEARING_DOWN = defineId(Creaking.class);
}
