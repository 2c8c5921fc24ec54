// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Interaction extends Entity {
    private static final EntityDataAccessor<Float> DATA_WIDTH_ID = defineId(Interaction.class);
    private static final EntityDataAccessor<Float> DATA_HEIGHT_ID = defineId(Interaction.class);
    private static final EntityDataAccessor<Boolean> DATA_RESPONSE_ID = defineId(Interaction.class);
}
