// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.WeatheringCopper;

public class CopperGolem extends Mob {
    private static final EntityDataAccessor<WeatheringCopper.WeatherState> DATA_WEATHER_STATE = defineId(CopperGolem.class);
    private static final EntityDataAccessor<CopperGolemState> COPPER_GOLEM_STATE = defineId(CopperGolem.class);

    public static final EquipmentSlot EQUIPMENT_SLOT_ANTENNA = EquipmentSlot.SADDLE;
}
