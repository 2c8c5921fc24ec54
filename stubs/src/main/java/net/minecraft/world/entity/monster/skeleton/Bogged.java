// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Monster;

public class Bogged extends Monster {
    private static final EntityDataAccessor<Boolean> DATA_SHEARED = defineId(Bogged.class);
}
