package dev.talrorix.translate.entity;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/**
 * Vertical and yaw offsets between Bedrock and Java entity positions, and the
 * lerp lengths used for moves.
 */
public final class EntityOffsets {

    public static final float PLAYER_STANDING = 1.62001f;
    public static final float PLAYER_SNEAKING = 1.27001f;
    /** Swimming, gliding, crawling or DAMAGE_NEARBY_MOBS players. */
    public static final float PLAYER_PRONE = 0.4f;
    public static final float PLAYER_SLEEPING = 0.2f;
    public static final int PLAYER_LERP_TICKS = 3;
    public static final int MOB_LERP_TICKS = 6;
    public static final int TELEPORT_LERP_TICKS = 1;

    private EntityOffsets() {}

    /**
     * The drop from the Bedrock Y to the Java Y for this entity's current state.
     * Players depend on their pose; everything else uses {@link #spawnOffset}.
     */
    public static float moveOffset(TrackedEntity entity) {
        if (entity.isPlayer()) {
            // Sleeping is checked first, so a sleeping player also flagged swimming gets 0.2, not
            // 0.4. Bit 0x2 of PLAYER_FLAGS counts as sleeping as well.
            if (entity.flag(EntityFlag.SLEEPING) || (entity.getInt(EntityDataTypes.PLAYER_FLAGS, 0) & 0x2) != 0) {
                return PLAYER_SLEEPING;
            }
            if (entity.flag(EntityFlag.SWIMMING) || entity.flag(EntityFlag.GLIDING)
                    || entity.flag(EntityFlag.CRAWLING) || entity.flag(EntityFlag.DAMAGE_NEARBY_MOBS)) {
                return PLAYER_PRONE;
            }
            // E.g. a sneaking player at Bedrock y 65.27001 sits at Java y 64.0.
            return entity.flag(EntityFlag.SNEAKING) ? PLAYER_SNEAKING : PLAYER_STANDING;
        }
        return spawnOffset(entity.javaType, entity.javaClass);
    }

    public static final float ITEM = 0.125f;
    public static final float TNT_OR_FALLING_BLOCK = 0.49f;
    public static final float MINECART = 0.35f;
    public static final float BOAT = 0.375f;
    public static final float BOAT_YAW = 90.0f;
    private static final Set<EntityType<?>> TNT_LIKE = Set.<EntityType<?>>of(EntityTypes.TNT, EntityTypes.FALLING_BLOCK);

    /**
     * The constant offset by entity type; players get 0 here, their pose
     * offsets come from {@link #moveOffset}.
     */
    public static float spawnOffset(EntityType<?> type, Class<?> javaClass) {
        // Type checks come before the class checks. Minecart and boat match by class, so every
        // subclass shares one offset.
        if (type == EntityTypes.PLAYER) {
            return 0.0f;
        }
        if (type == EntityTypes.ITEM) {
            return ITEM;
        }
        if (TNT_LIKE.contains(type)) {
            return TNT_OR_FALLING_BLOCK;
        }
        if (AbstractMinecart.class.isAssignableFrom(javaClass)) {
            return MINECART;
        }
        if (AbstractBoat.class.isAssignableFrom(javaClass)) {
            return BOAT;
        }
        return 0.0f;
    }

    public static float javaYaw(TrackedEntity entity, float bedrockYaw) {
        // Boats are turned a quarter; custom entities keep the Bedrock yaw
        return !entity.custom && AbstractBoat.class.isAssignableFrom(entity.javaClass)
                ? bedrockYaw - BOAT_YAW : bedrockYaw;
    }

    public static int lerpTicks(TrackedEntity entity) {
        // Players lerp over 3 ticks and everything else over 6; teleports use TELEPORT_LERP_TICKS
        // instead.
        return entity.isPlayer() ? PLAYER_LERP_TICKS : MOB_LERP_TICKS;
    }
}
