// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.fox;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Fox extends Animal {
    private static final EntityDataAccessor<Integer> DATA_TYPE_ID = defineId(Fox.class);
    private static final EntityDataAccessor<Byte> DATA_FLAGS_ID = defineId(Fox.class);
}
