// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Guardian extends Monster {
    private static final EntityDataAccessor<Boolean> DATA_ID_MOVING = defineId(Guardian.class);
    private static final EntityDataAccessor<Integer> DATA_ID_ATTACK_TARGET = defineId(Guardian.class);
}
