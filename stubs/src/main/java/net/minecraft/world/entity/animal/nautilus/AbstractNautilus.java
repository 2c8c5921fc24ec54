// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.TamableAnimal;

public abstract class AbstractNautilus extends TamableAnimal {
}
