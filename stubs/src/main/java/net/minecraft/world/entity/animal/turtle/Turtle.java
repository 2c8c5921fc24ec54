// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.turtle;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Turtle extends Animal {
    private static final EntityDataAccessor<Boolean> HAS_EGG = defineId(Turtle.class);
    private static final EntityDataAccessor<Boolean> LAYING_EGG = defineId(Turtle.class);
}
