// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.TamableAnimal;

public class Cat extends TamableAnimal {
    private static final EntityDataAccessor<Holder<CatVariant>> DATA_VARIANT_ID = defineId(Cat.class);
    private static final EntityDataAccessor<Boolean> IS_LYING = defineId(Cat.class);
    private static final EntityDataAccessor<Boolean> RELAX_STATE_ONE = defineId(Cat.class);
    private static final EntityDataAccessor<Integer> DATA_COLLAR_COLOR = defineId(Cat.class);
    private static final EntityDataAccessor<Holder<CatSoundVariant>> DATA_SOUND_VARIANT_ID = defineId(Cat.class);
}
