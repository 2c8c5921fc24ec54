// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.raid;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Monster;

public abstract class Raider extends Monster {
    private static final EntityDataAccessor<Boolean> IS_CELEBRATING = defineId(Raider.class);
}
