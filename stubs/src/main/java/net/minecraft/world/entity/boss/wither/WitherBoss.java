// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Monster;

public class WitherBoss extends Monster {
    private static final EntityDataAccessor<Integer> DATA_TARGET_A = defineId(WitherBoss.class);
    private static final EntityDataAccessor<Integer> DATA_TARGET_B = defineId(WitherBoss.class);
    private static final EntityDataAccessor<Integer> DATA_TARGET_C = defineId(WitherBoss.class);
    private static final EntityDataAccessor<Integer> DATA_ID_INV = defineId(WitherBoss.class);
}
