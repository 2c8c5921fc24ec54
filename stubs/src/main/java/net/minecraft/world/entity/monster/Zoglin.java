// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Zoglin extends Monster {
    private static final EntityDataAccessor<Boolean> DATA_BABY_ID = defineId(Zoglin.class);
}
