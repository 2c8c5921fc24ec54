// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;

public class ExperienceOrb extends Entity {
    private static final EntityDataAccessor<Integer> DATA_VALUE = defineId(ExperienceOrb.class);
}
