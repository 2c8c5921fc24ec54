// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;

public class MinecartCommandBlock extends AbstractMinecart {
    private static final EntityDataAccessor<String> DATA_ID_COMMAND_NAME = defineId(MinecartCommandBlock.class);
    private static final EntityDataAccessor<Component> DATA_ID_LAST_OUTPUT = defineId(MinecartCommandBlock.class);
}
