// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public abstract class AbstractHorse extends Animal {
    private static final EntityDataAccessor<Byte> DATA_ID_FLAGS = defineId(AbstractHorse.class);
}
