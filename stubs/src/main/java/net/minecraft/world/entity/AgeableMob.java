// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;

public abstract class AgeableMob extends Mob {
    private static final EntityDataAccessor<Boolean> DATA_BABY_ID = defineId(AgeableMob.class);
}
