// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Chicken extends Animal {
    private static final EntityDataAccessor<Holder<ChickenVariant>> DATA_VARIANT_ID = defineId(Chicken.class);
    private static final EntityDataAccessor<Holder<ChickenSoundVariant>> DATA_SOUND_VARIANT_ID = defineId(Chicken.class);
}
