// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Monster;

public class Zombie extends Monster {
    private static final EntityDataAccessor<Boolean> DATA_BABY_ID = defineId(Zombie.class);
    private static final EntityDataAccessor<Boolean> DATA_DROWNED_CONVERSION_ID = defineId(Zombie.class);
}
