// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.goat;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Goat extends Animal {
    private static final EntityDataAccessor<Boolean> DATA_IS_SCREAMING_GOAT = defineId(Goat.class);
    private static final EntityDataAccessor<Boolean> DATA_HAS_LEFT_HORN = defineId(Goat.class);
    private static final EntityDataAccessor<Boolean> DATA_HAS_RIGHT_HORN = defineId(Goat.class);
}
