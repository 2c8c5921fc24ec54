// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Mob;

public abstract class AbstractCubeMob extends Mob {
    private static final EntityDataAccessor<Integer> ID_SIZE = defineId(AbstractCubeMob.class);
}
