// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.TamableAnimal;

public class Wolf extends TamableAnimal {
    private static final EntityDataAccessor<Boolean> DATA_INTERESTED_ID = defineId(Wolf.class);
    private static final EntityDataAccessor<Integer> DATA_COLLAR_COLOR = defineId(Wolf.class);
    private static final EntityDataAccessor<Long> DATA_ANGER_END_TIME = defineId(Wolf.class);
    private static final EntityDataAccessor<Holder<WolfVariant>> DATA_VARIANT_ID = defineId(Wolf.class);
    private static final EntityDataAccessor<Holder<WolfSoundVariant>> DATA_SOUND_VARIANT_ID = defineId(Wolf.class);
}
