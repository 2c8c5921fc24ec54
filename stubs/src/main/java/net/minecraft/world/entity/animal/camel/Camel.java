// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

public class Camel extends AbstractHorse {
    private static final EntityDataAccessor<Boolean> DASH = defineId(Camel.class);
    private static final EntityDataAccessor<Long> LAST_POSE_CHANGE_TICK = defineId(Camel.class);
}
