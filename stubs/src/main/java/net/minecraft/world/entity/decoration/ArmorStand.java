// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;

public class ArmorStand extends LivingEntity {
    private static final EntityDataAccessor<Byte> DATA_CLIENT_FLAGS = defineId(ArmorStand.class);
    private static final EntityDataAccessor<Rotations> DATA_HEAD_POSE = defineId(ArmorStand.class);
    private static final EntityDataAccessor<Rotations> DATA_BODY_POSE = defineId(ArmorStand.class);
    private static final EntityDataAccessor<Rotations> DATA_LEFT_ARM_POSE = defineId(ArmorStand.class);
    private static final EntityDataAccessor<Rotations> DATA_RIGHT_ARM_POSE = defineId(ArmorStand.class);
    private static final EntityDataAccessor<Rotations> DATA_LEFT_LEG_POSE = defineId(ArmorStand.class);
    private static final EntityDataAccessor<Rotations> DATA_RIGHT_LEG_POSE = defineId(ArmorStand.class);
}
