// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Mob;

public class Salmon extends Mob {
    private static final EntityDataAccessor<Integer> DATA_TYPE = defineId(Salmon.class);
}
