// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Monster;

public class Warden extends Monster {
    private static final EntityDataAccessor<Integer> CLIENT_ANGER_LEVEL = defineId(Warden.class);
}
