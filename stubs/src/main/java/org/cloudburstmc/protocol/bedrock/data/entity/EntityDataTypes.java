// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.entity;

import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.bedrock.data.ParticleType;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import java.util.*;

public final class EntityDataTypes {
    public static final EntityDataType<Integer> AIR_SUPPLY = new EntityDataType<>("AIR_SUPPLY");
    public static final EntityDataType<ParticleType> AREA_EFFECT_CLOUD_PARTICLE = new EntityDataType<>("AREA_EFFECT_CLOUD_PARTICLE");
    public static final EntityDataType<Float> AREA_EFFECT_CLOUD_RADIUS = new EntityDataType<>("AREA_EFFECT_CLOUD_RADIUS");
    public static final EntityDataType<Integer> AREA_EFFECT_CLOUD_WAITING = new EntityDataType<>("AREA_EFFECT_CLOUD_WAITING");
    public static final EntityDataType<Integer> ARMOR_STAND_POSE_INDEX = new EntityDataType<>("ARMOR_STAND_POSE_INDEX");
    public static final EntityDataType<Integer> AUX_POWER = new EntityDataType<>("AUX_POWER");
    public static final EntityDataType<Integer> AUX_VALUE_DATA = new EntityDataType<>("AUX_VALUE_DATA");
    public static final EntityDataType<String> BASE_RUNTIME_ID = new EntityDataType<>("BASE_RUNTIME_ID");
    public static final EntityDataType<Vector3i> BED_POSITION = new EntityDataType<>("BED_POSITION");
    public static final EntityDataType<Vector3i> BLOCK_TARGET_POS = new EntityDataType<>("BLOCK_TARGET_POS");
    public static final EntityDataType<Integer> BOAT_BUBBLE_TIME = new EntityDataType<>("BOAT_BUBBLE_TIME");
    public static final EntityDataType<BlockDefinition> CARRY_BLOCK_STATE = new EntityDataType<>("CARRY_BLOCK_STATE");
    public static final EntityDataType<Integer> COLOR = new EntityDataType<>("COLOR");
    public static final EntityDataType<Integer> COLOR_2 = new EntityDataType<>("COLOR_2");
    public static final EntityDataType<String> COMMAND_BLOCK_LAST_OUTPUT = new EntityDataType<>("COMMAND_BLOCK_LAST_OUTPUT");
    public static final EntityDataType<String> COMMAND_BLOCK_NAME = new EntityDataType<>("COMMAND_BLOCK_NAME");
    public static final EntityDataType<Integer> CUSTOM_DISPLAY = new EntityDataType<>("CUSTOM_DISPLAY");
    public static final EntityDataType<BlockDefinition> DISPLAY_BLOCK_STATE = new EntityDataType<>("DISPLAY_BLOCK_STATE");
    public static final EntityDataType<NbtMap> DISPLAY_FIREWORK = new EntityDataType<>("DISPLAY_FIREWORK");
    public static final EntityDataType<Integer> DISPLAY_OFFSET = new EntityDataType<>("DISPLAY_OFFSET");
    public static final EntityDataType<Integer> EATING_COUNTER = new EntityDataType<>("EATING_COUNTER");
    public static final EntityDataType<Integer> EFFECT_AMBIENCE = new EntityDataType<>("EFFECT_AMBIENCE");
    public static final EntityDataType<Integer> EFFECT_COLOR = new EntityDataType<>("EFFECT_COLOR");
    public static final EntityDataType<Integer> EVOKER_SPELL_CASTING_COLOR = new EntityDataType<>("EVOKER_SPELL_CASTING_COLOR");
    public static final EntityDataType<Vector3f> FIREWORK_DIRECTION = new EntityDataType<>("FIREWORK_DIRECTION");
    public static final EntityDataType<Long> FIREWORK_SHOOTER_ID = new EntityDataType<>("FIREWORK_SHOOTER_ID");
    public static final EntityDataType<EnumMap<EntityFlag, Boolean>> FLAGS = new EntityDataType<>("FLAGS");
    public static final EntityDataType<EnumMap<EntityFlag, Boolean>> FLAGS_2 = new EntityDataType<>("FLAGS_2");
    public static final EntityDataType<Float> FREEZING_EFFECT_STRENGTH = new EntityDataType<>("FREEZING_EFFECT_STRENGTH");
    public static final EntityDataType<Integer> FUSE_TIME = new EntityDataType<>("FUSE_TIME");
    public static final EntityDataType<Integer> GOAT_HORN_COUNT = new EntityDataType<>("GOAT_HORN_COUNT");
    public static final EntityDataType<Integer> HEARTBEAT_INTERVAL_TICKS = new EntityDataType<>("HEARTBEAT_INTERVAL_TICKS");
    public static final EntityDataType<Float> HEIGHT = new EntityDataType<>("HEIGHT");
    public static final EntityDataType<Integer> HURT_DIRECTION = new EntityDataType<>("HURT_DIRECTION");
    public static final EntityDataType<Integer> HURT_TICKS = new EntityDataType<>("HURT_TICKS");
    public static final EntityDataType<Long> LEASH_HOLDER = new EntityDataType<>("LEASH_HOLDER");
    public static final EntityDataType<Integer> MARK_VARIANT = new EntityDataType<>("MARK_VARIANT");
    public static final EntityDataType<String> NAME = new EntityDataType<>("NAME");
    public static final EntityDataType<Float> NAMEPLATE_RENDER_DISTANCE_MAX = new EntityDataType<>("NAMEPLATE_RENDER_DISTANCE_MAX");
    public static final EntityDataType<Integer> NAMETAG_ALWAYS_SHOW = new EntityDataType<>("NAMETAG_ALWAYS_SHOW");
    public static final EntityDataType<Long> OWNER_EID = new EntityDataType<>("OWNER_EID");
    public static final EntityDataType<Integer> PLAYER_FLAGS = new EntityDataType<>("PLAYER_FLAGS");
    public static final EntityDataType<Integer> PLAYER_HAS_DIED = new EntityDataType<>("PLAYER_HAS_DIED");
    public static final EntityDataType<Integer> PLAYER_LAST_DEATH_DIMENSION = new EntityDataType<>("PLAYER_LAST_DEATH_DIMENSION");
    public static final EntityDataType<Vector3i> PLAYER_LAST_DEATH_POS = new EntityDataType<>("PLAYER_LAST_DEATH_POS");
    public static final EntityDataType<Integer> PUFFED_STATE = new EntityDataType<>("PUFFED_STATE");
    public static final EntityDataType<Float> ROW_TIME_LEFT = new EntityDataType<>("ROW_TIME_LEFT");
    public static final EntityDataType<Float> ROW_TIME_RIGHT = new EntityDataType<>("ROW_TIME_RIGHT");
    public static final EntityDataType<Float> SCALE = new EntityDataType<>("SCALE");
    public static final EntityDataType<String> SCORE = new EntityDataType<>("SCORE");
    public static final EntityDataType<Integer> SHULKER_ATTACH_FACE = new EntityDataType<>("SHULKER_ATTACH_FACE");
    public static final EntityDataType<Integer> SHULKER_PEEK_AMOUNT = new EntityDataType<>("SHULKER_PEEK_AMOUNT");
    public static final EntityDataType<Integer> SKIN_ID = new EntityDataType<>("SKIN_ID");
    public static final EntityDataType<Integer> STRENGTH = new EntityDataType<>("STRENGTH");
    public static final EntityDataType<Integer> STRUCTURAL_INTEGRITY = new EntityDataType<>("STRUCTURAL_INTEGRITY");
    public static final EntityDataType<Long> TARGET_EID = new EntityDataType<>("TARGET_EID");
    public static final EntityDataType<Integer> TRADE_EXPERIENCE = new EntityDataType<>("TRADE_EXPERIENCE");
    public static final EntityDataType<Integer> TRADE_TIER = new EntityDataType<>("TRADE_TIER");
    public static final EntityDataType<Integer> VALUE = new EntityDataType<>("VALUE");
    public static final EntityDataType<Integer> VARIANT = new EntityDataType<>("VARIANT");
    public static final EntityDataType<Long> VISIBLE_MOB_EFFECTS = new EntityDataType<>("VISIBLE_MOB_EFFECTS");
    public static final EntityDataType<Float> WIDTH = new EntityDataType<>("WIDTH");
    public static final EntityDataType<Integer> WITHER_INVULNERABLE_TICKS = new EntityDataType<>("WITHER_INVULNERABLE_TICKS");
    public static final EntityDataType<Integer> WITHER_SKULL_DANGEROUS = new EntityDataType<>("WITHER_SKULL_DANGEROUS");
    public static final EntityDataType<Long> WITHER_TARGET_A = new EntityDataType<>("WITHER_TARGET_A");
    public static final EntityDataType<Long> WITHER_TARGET_B = new EntityDataType<>("WITHER_TARGET_B");
    public static final EntityDataType<Long> WITHER_TARGET_C = new EntityDataType<>("WITHER_TARGET_C");

    private EntityDataTypes() {
    }
}
