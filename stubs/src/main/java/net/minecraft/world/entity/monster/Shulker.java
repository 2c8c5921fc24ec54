// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Mob;

public class Shulker extends Mob {
    private static final EntityDataAccessor<Direction> DATA_ATTACH_FACE_ID = defineId(Shulker.class);
    private static final EntityDataAccessor<Byte> DATA_PEEK_ID = defineId(Shulker.class);
    private static final EntityDataAccessor<Byte> DATA_COLOR_ID = defineId(Shulker.class);
}
