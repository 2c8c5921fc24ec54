// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Llama extends AbstractChestedHorse {
    private static final EntityDataAccessor<Integer> DATA_STRENGTH_ID = defineId(Llama.class);
    private static final EntityDataAccessor<Integer> DATA_VARIANT_ID = defineId(Llama.class);
}
