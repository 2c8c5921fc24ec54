// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Axolotl extends Animal {
    private static final EntityDataAccessor<Integer> DATA_VARIANT = defineId(Axolotl.class);
    private static final EntityDataAccessor<Boolean> DATA_PLAYING_DEAD = defineId(Axolotl.class);
}
