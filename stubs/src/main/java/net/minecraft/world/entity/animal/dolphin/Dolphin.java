// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.dolphin;

import net.minecraft.world.entity.AgeableMob;

public class Dolphin extends AgeableMob {
}
