// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.raid.Raider;

public class Pillager extends Raider {
    private static final EntityDataAccessor<Boolean> IS_CHARGING_CROSSBOW = defineId(Pillager.class);
}
