// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Villager extends AbstractVillager {
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA = defineId(Villager.class);
}
