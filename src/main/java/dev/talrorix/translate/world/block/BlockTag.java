/*
 * Enumerates block entity types, with NONE for blocks that have none and WATER as a further
 * non-entity value, and looks them up by ordinal or by case-insensitive name.
 */
package dev.talrorix.translate.world.block;

import java.util.Locale;

/**
 * Block entity type of a block; {@link #NONE} for blocks without one.
 */
public enum BlockTag {
    NONE,
    BANNER,
    BARREL,
    BEACON,
    BED,
    BEEHIVE,
    BELL,
    BLAST_FURNACE,
    BREWING_STAND,
    BRUSHABLE_BLOCK,
    CALIBRATED_SCULK_SENSOR,
    CAMPFIRE,
    CAULDRON,
    CHEST,
    CHISELED_BOOKSHELF,
    COMMAND_BLOCK,
    COMPARATOR,
    CONDUIT,
    COPPER_GOLEM_STATUE,
    CRAFTER,
    CREAKING_HEART,
    DAYLIGHT_DETECTOR,
    DECORATED_POT,
    DISPENSER,
    DROPPER,
    ENCHANTING_TABLE,
    END_GATEWAY,
    END_PORTAL,
    ENDER_CHEST,
    FLOWER_POT,
    FURNACE,
    HANGING_SIGN,
    HOPPER,
    ITEM_FRAME,
    JIGSAW,
    JUKEBOX,
    LECTERN,
    LODESTONE,
    MOB_SPAWNER,
    MOVING_BLOCK,
    NETHER_REACTOR,
    NOTE_BLOCK,
    PISTON,
    SCULK_CATALYST,
    SCULK_SENSOR,
    SCULK_SHRIEKER,
    SHELF,
    SHULKER_BOX,
    SIGN,
    SKULL,
    SMOKER,
    SPORE_BLOSSOM,
    STRUCTURE_BLOCK,
    TRAPPED_CHEST,
    TRIAL_SPAWNER,
    VAULT,
    WATER;

    /**
     * Cached because values() builds a new array on every call.
     */
    private static final BlockTag[] VALUES = values();

    /**
     * Relies on declaration order, so reordering constants changes the mapping; an out-of-range
     * ordinal throws.
     */
    public static BlockTag byOrdinal(int ordinal) {
        return VALUES[ordinal];
    }

    /**
     * Upper-cases the name before lookup, so "chest" finds CHEST; an unknown name gives NONE
     * instead of throwing.
     */
    public static BlockTag byName(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return BlockTag.NONE;
        }
    }

    /** True for every type except {@link #NONE} and {@link #WATER}. */
    public boolean isBlockEntity() {
        return this != NONE && this != WATER;
    }
}
