// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.raid.Raider;

public class Witch extends Raider {
    private static final EntityDataAccessor<Boolean> DATA_USING_ITEM = defineId(Witch.class);
}
