// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.EntityDataAccessor;

public class FishingHook extends Projectile {
    private static final EntityDataAccessor<Integer> DATA_HOOKED_ENTITY = defineId(FishingHook.class);
    private static final EntityDataAccessor<Boolean> DATA_BITING = defineId(FishingHook.class);
}
