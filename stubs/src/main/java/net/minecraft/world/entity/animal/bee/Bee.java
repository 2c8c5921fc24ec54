// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.bee;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Bee extends Animal {
    private static final EntityDataAccessor<Byte> DATA_FLAGS_ID = defineId(Bee.class);
    private static final EntityDataAccessor<Long> DATA_ANGER_END_TIME = defineId(Bee.class);
}
