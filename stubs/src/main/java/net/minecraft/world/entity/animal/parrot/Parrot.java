// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.TamableAnimal;

public class Parrot extends TamableAnimal {
    private static final EntityDataAccessor<Integer> DATA_VARIANT_ID = defineId(Parrot.class);
}
