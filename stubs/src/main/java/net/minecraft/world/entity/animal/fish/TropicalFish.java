// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Mob;

public class TropicalFish extends Mob {
    private static final EntityDataAccessor<Integer> DATA_ID_TYPE_VARIANT = defineId(TropicalFish.class);
}
