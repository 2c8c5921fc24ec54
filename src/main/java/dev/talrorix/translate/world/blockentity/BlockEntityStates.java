/*
 * Derives Java block states from Bedrock block-entity tags, and caches which block-entity type
 * each Java block creates. `derive` dispatches on the block tag. Bed and banner colours swap the
 * block by registry name, and `copy` carries over the properties the two blocks share. Skulls,
 * lecterns, note blocks and pistons set one property from the tag. Flower pots resolve their plant
 * through the mappings, and chests pick their half of a pair from the partner's coordinates.
 * `typeOf` records hits in TYPES and misses in NO_TYPE; both are concurrent maps.
 */
package dev.talrorix.translate.world.blockentity;

import dev.talrorix.translate.world.block.BlockMappings;
import dev.talrorix.translate.world.block.BlockTag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RotationSegment;

import org.cloudburstmc.nbt.NbtMap;

/** Block states derived from Bedrock block-entity data, and the block-entity type each Java state carries. */
public final class BlockEntityStates {
    /**
     * Blocks whose factory produced an entity, mapped to that entity's type.
     */
    private static final Map<Block, BlockEntityType<?>> TYPES = new ConcurrentHashMap<>();
    /**
     * Blocks already found to produce no entity, so their factory is not asked again.
     */
    private static final Map<Block, Boolean> NO_TYPE = new ConcurrentHashMap<>();

    private BlockEntityStates() {
    }

    /** The block-entity type a state carries, or null; cached per block. */
    public static BlockEntityType<?> typeOf(BlockState state) {
        // States without a block entity return null and leave both caches alone.
        if (!state.hasBlockEntity()) {
            return null;
        }
        var block = state.getBlock();
        var known = TYPES.get(block);
        if (known == null && !NO_TYPE.containsKey(block)) {
            if (block instanceof EntityBlock factory) {
                // A throwaway entity at the origin, created only to read its type.
                var entity = factory.newBlockEntity(BlockPos.ZERO, state);
                if (entity != null) {
                    TYPES.put(block, entity.getType());
                    return entity.getType();
                }
            }
            NO_TYPE.put(block, Boolean.TRUE);
        }
        // On the miss path `known` is still null, so every miss returns null.
        return known;
    }

    /** The state a block-entity tag implies for the mapped block. */
    public static BlockState derive(BlockTag tag, BlockState mapped, NbtMap be, int x, int z, BlockMappings mappings) {
        if (be == null) {
            return mapped;
        }
        return switch (tag) {
            case BED -> {
                // A missing colour defaults to red, and the mask keeps the id within 0–15.
                // Example: 11 gives blue, so the block becomes "blue_bed".
                int color = BlockEntityItems.number(be.get("color"), DyeColor.RED.getId()) & 0xF;
                yield copy(mapped, block(DyeColor.byId(color).getName() + "_bed", mapped.getBlock()));
            }
            case BANNER -> {
                // Example: Base 0 maps to id 15 (black), and Base 15 maps to id 0 (white).
                int bedrockBase = BlockEntityItems.number(be.get("Base"), 0);
                // Bedrock numbers base colors in reverse; type 1 is always white.
                var color = BlockEntityItems.number(be.get("Type"), 0) == 1 ? DyeColor.WHITE
                        : DyeColor.byId(15 - (bedrockBase & 0xF));
                // Wall banners are recognised by a horizontal facing property; standing ones lack
                // it.
                boolean wall = mapped.hasProperty(BlockStateProperties.HORIZONTAL_FACING);
                yield copy(mapped, block(color.getName() + (wall ? "_wall_banner" : "_banner"), mapped.getBlock()));
            }
            case SKULL -> {
                // Only standing skulls carry a 16-step rotation, so wall skulls are returned
                // unchanged.
                if (!mapped.hasProperty(BlockStateProperties.ROTATION_16)) {
                    yield mapped;
                }
                int segment;
                if (be.get("Rot") instanceof Number rot) {
                    // Rot is already in sixteenths and wraps, so -1 becomes 15; Rotation is in
                    // degrees and is converted to a segment.
                    segment = Math.floorMod(rot.intValue(), 16);
                } else if (be.get("Rotation") instanceof Number rotation) {
                    segment = RotationSegment.convertToSegment(rotation.floatValue());
                } else {
                    yield mapped;
                }
                yield mapped.setValue(BlockStateProperties.ROTATION_16, segment);
            }
            // The result ignores `mapped` and comes entirely from the plant in the tag.
            case FLOWER_POT -> pot(be, mappings);
            case CHEST, TRAPPED_CHEST -> paired(mapped, be, x, z);
            case LECTERN -> mapped.hasProperty(BlockStateProperties.HAS_BOOK)
                    ? mapped.setValue(BlockStateProperties.HAS_BOOK,
                    BlockEntityItems.number(be.get("hasBook"), 0) != 0)
                    : mapped;
            case NOTE_BLOCK -> mapped.hasProperty(BlockStateProperties.NOTE)
                    ? mapped.setValue(BlockStateProperties.NOTE,
                    Math.clamp(BlockEntityItems.number(be.get("note"), 0) & 0xFF, 0, 24))
                    : mapped;
            case PISTON -> mapped.hasProperty(BlockStateProperties.EXTENDED)
                    // NewState (or State): 1 and 2 are extended, 3 counts only once Progress is positive.
                    ? mapped.setValue(BlockStateProperties.EXTENDED,
                    switch (BlockEntityItems.number(be.get("NewState"), BlockEntityItems.number(be.get("State"), 0))) {
                        case 1, 2 -> true;
                        case 3 -> be.get("Progress") instanceof Number progress && progress.floatValue() > 0f;
                        default -> false;
                    })
                    : mapped;
            default -> mapped;
        };
    }

    /** The potted form of the plant the tag names; an empty pot when there is none or Java has
     * no pot for it. */
    private static BlockState pot(NbtMap be, BlockMappings mappings) {
        var empty = Blocks.FLOWER_POT.defaultBlockState();
        int runtime;
        if (be.get("PlantBlock") instanceof NbtMap plant && !plant.isEmpty()) {
            // Integer.MIN_VALUE from either lookup means the plant has no known runtime id.
            runtime = mappings.runtimeId(plant);
        } else if (be.get("item") instanceof Number id && id.intValue() > 0 && id.intValue() < 256) {
            // Legacy tags name the plant by numeric id and data value.
            runtime = mappings.legacyRuntimeId(id.intValue(), BlockEntityItems.number(be.get("mData"), 0));
        } else {
            return empty;
        }
        if (runtime == Integer.MIN_VALUE) {
            return empty;
        }
        var plantState = mappings.java(runtime);
        // Fall back to the pot for the plant block's default state.
        var pots = mappings.data.potted;
        // The exact plant state is tried first.
        var pot = pots.get(plantState);
        if (pot == null) {
            pot = pots.get(plantState.getBlock().defaultBlockState());
        }
        return pot == null ? empty : pot;
    }

    /** The half a chest is of its pair, decided by where the partner lies relative to its facing. */
    static BlockState paired(BlockState state, NbtMap be, int x, int z) {
        if (!state.hasProperty(BlockStateProperties.CHEST_TYPE) || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state;
        }
        if (!(be.get("pairx") instanceof Number pairX) || !(be.get("pairz") instanceof Number pairZ)) {
            return state;
        }
        // Long subtraction keeps extreme coordinates from overflowing.
        long dx = (long) pairX.intValue() - x;
        long dz = (long) pairZ.intValue() - z;
        // The partner must be a direct horizontal neighbour.
        if (Math.abs(dx) + Math.abs(dz) != 1) {
            return state;
        }
        var facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // The partner's side relative to the facing decides the half. Facing north with the
        // partner at dx = 1 gives LEFT, and at dx = -1 gives RIGHT. A partner directly in front or
        // behind leaves the state unchanged.
        boolean left = switch (facing) {
            case NORTH -> dx == 1;
            case EAST -> dz == 1;
            case SOUTH -> dx == -1;
            case WEST -> dz == -1;
            default -> false;
        };
        boolean right = switch (facing) {
            case NORTH -> dx == -1;
            case EAST -> dz == -1;
            case SOUTH -> dx == 1;
            case WEST -> dz == 1;
            default -> false;
        };
        return left ? state.setValue(BlockStateProperties.CHEST_TYPE, ChestType.LEFT)
                : right ? state.setValue(BlockStateProperties.CHEST_TYPE, ChestType.RIGHT)
                : state;
    }

    private static Block block(String path, Block fallback) {
        var block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path));
        // Unknown names keep the fallback block.
        return block == Blocks.AIR ? fallback : block;
    }

    /** The target's default state with every property value it shares with the source copied over. */
    public static BlockState copy(BlockState source, Block target) {
        // Same block: the source is returned as is.
        if (source.getBlock() == target) {
            return source;
        }
        var out = target.defaultBlockState();
        for (Property<?> property : source.getProperties()) {
            if (out.hasProperty(property)) {
                out = copyValue(source, out, property);
            }
        }
        return out;
    }

    /**
     * The type parameter ties the value to its property so that setValue type-checks.
     */
    private static <T extends Comparable<T>> BlockState copyValue(BlockState from, BlockState to, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }
}
