// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class HappyGhast extends Animal {
    private static final EntityDataAccessor<Boolean> IS_LEASH_HOLDER = defineId(HappyGhast.class);
    private static final EntityDataAccessor<Boolean> STAYS_STILL = defineId(HappyGhast.class);
}
