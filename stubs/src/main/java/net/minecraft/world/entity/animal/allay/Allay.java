// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Mob;

public class Allay extends Mob {
    private static final EntityDataAccessor<Boolean> DATA_DANCING = defineId(Allay.class);
}
