// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    private static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = defineId(Avatar.class);

    protected Avatar() {
    }

    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
