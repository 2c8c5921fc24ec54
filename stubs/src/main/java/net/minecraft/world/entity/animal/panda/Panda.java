// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.panda;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Panda extends Animal {
    private static final EntityDataAccessor<Byte> MAIN_GENE_ID = defineId(Panda.class);
    private static final EntityDataAccessor<Byte> HIDDEN_GENE_ID = defineId(Panda.class);
    private static final EntityDataAccessor<Byte> DATA_ID_FLAGS = defineId(Panda.class);
    private static final EntityDataAccessor<Integer> EAT_COUNTER = defineId(Panda.class);
}
