// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.ambient;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Mob;

public class Bat extends Mob {
    private static final EntityDataAccessor<Byte> DATA_ID_FLAGS = defineId(Bat.class);
}
