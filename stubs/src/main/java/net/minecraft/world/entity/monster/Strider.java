// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Strider extends Animal {
    private static final EntityDataAccessor<Boolean> DATA_SUFFOCATING = defineId(Strider.class);
}
