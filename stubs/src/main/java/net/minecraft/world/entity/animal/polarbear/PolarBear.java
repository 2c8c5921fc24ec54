// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.polarbear;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class PolarBear extends Animal {
    private static final EntityDataAccessor<Boolean> DATA_STANDING_ID = defineId(PolarBear.class);
}
