// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Vex extends Monster {
    private static final EntityDataAccessor<Byte> DATA_FLAGS_ID = defineId(Vex.class);
}
