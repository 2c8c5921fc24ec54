// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class MushroomCow extends Animal {
    private static final EntityDataAccessor<Integer> DATA_TYPE = defineId(MushroomCow.class);
}
