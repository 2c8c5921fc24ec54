// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.npc.villager.VillagerData;

public class ZombieVillager extends Zombie {
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA = defineId(ZombieVillager.class);
    private static final EntityDataAccessor<Boolean> DATA_CONVERTING_ID = defineId(ZombieVillager.class);
}
