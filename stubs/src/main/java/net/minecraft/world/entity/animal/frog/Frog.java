// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.frog;

import java.util.OptionalInt;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Frog extends Animal {
    private static final EntityDataAccessor<Holder<FrogVariant>> DATA_VARIANT_ID = defineId(Frog.class);
    private static final EntityDataAccessor<OptionalInt> DATA_TONGUE_TARGET_ID = defineId(Frog.class);
}
