/*
 * Works out the collision boxes one block contributes to a Bedrock-style movement step and appends
 * them to a list in world coordinates. collect tries three sources in order and stops at the first
 * that applies: a per-position custom shape from the world, then a fixed box table picked by
 * special, then the block's Java collision shape. Some tables depend on the moving entity's feet
 * height, whether it is trying to descend, its fall distance and whether it wears leather boots.
 * The Java-shape path also swaps Java's horizontal block offset for the one from randomOffset,
 * thins door and trap-door panels, and lowers floor bells.
 */
package dev.talrorix.physics;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ConduitBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.Xoroshiro128PlusPlus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bedrock collision boxes for blocks, reading live blocks through {@link MotorWorld}.
 *
 * Blocks with a known Bedrock shape are emitted as fixed box lists; every other block uses its Java
 * {@link VoxelShape}, shifted by Bedrock's per-block offset where the block has one.
 */
public final class BedrockShapes {

    /** Depth a door or trap-door slab is thinned to. */
    private static final float THIN = 0.1825f;

    /**
     * Non-null but empty, so collect stops and adds nothing; a null from special instead falls
     * through to the Java shape.
     */
    private static final Box[] EMPTY = new Box[0];

    // Box coordinates are relative to the block's origin.
    private static final Box[] BED = { new Box(0, 0, 0, 1, 9 / 16.0f, 1) };
    private static final Box[] HONEY = { new Box(1 / 16.0f, 0, 1 / 16.0f, 15 / 16.0f, 1, 15 / 16.0f) };
    private static final Box[] LECTERN = { new Box(0, 0, 0, 1, 0.9f, 1) };
    private static final Box[] CONDUIT = { new Box(0.25f, 0, 0.25f, 0.75f, 0.5f, 0.75f) };
    private static final Box[] CACTUS = { new Box(1 / 16.0f, 0, 1 / 16.0f, 15 / 16.0f, 1, 15 / 16.0f) };

    /**
     * A single chest is inset 0.025 on every horizontal side; each double-chest half drops the
     * inset on the side facing its partner so the two boxes meet.
     */
    private static final Box[] SINGLE_CHEST = { new Box(0.025f, 0, 0.025f, 0.975f, 0.95f, 0.975f) };
    private static final Box[] NORTH_CHEST = { new Box(0.025f, 0, 0, 0.975f, 0.95f, 0.975f) };
    private static final Box[] SOUTH_CHEST = { new Box(0.025f, 0, 0.025f, 0.975f, 0.95f, 1) };
    private static final Box[] WEST_CHEST = { new Box(0, 0, 0.025f, 0.975f, 0.95f, 0.975f) };
    private static final Box[] EAST_CHEST = { new Box(0.025f, 0, 0.025f, 1, 0.95f, 0.975f) };

    private static final Box[] END_PORTAL_FRAME = { new Box(0, 0, 0, 1, 0.8125f, 1) };
    private static final Box[] LANTERN = { new Box(5 / 16.0f, 0, 5 / 16.0f, 11 / 16.0f, 0.5f, 11 / 16.0f) };
    /**
     * Same footprint as a standing lantern, raised by 1/8.
     */
    private static final Box[] HANGING_LANTERN = { new Box(5 / 16.0f, 1 / 8.0f, 5 / 16.0f, 11 / 16.0f, 5 / 8.0f, 11 / 16.0f) };
    private static final Box[] TURTLE_EGG = { new Box(0.2f, 0, 0.2f, 0.8f, 0.45f, 0.8f) };
    private static final Box[] CANDLE_CAKE = { new Box(1 / 16.0f, 0, 1 / 16.0f, 15 / 16.0f, 0.5f, 15 / 16.0f) };
    private static final Box[] FULL = { new Box(0, 0, 0, 1, 1, 1) };
    private static final Box[] POWDER_SNOW_FALLING = { new Box(0, 0, 0, 1, 0.9f, 1) };

    /**
     * A 1/8-thick platform across the top plus four 1/8-square corner posts of full height.
     */
    private static final Box[] SCAFFOLDING_TOP = {
        new Box(0, 7 / 8.0f, 0, 1, 1, 1),
        new Box(0, 0, 0, 1 / 8.0f, 1, 1 / 8.0f),
        new Box(7 / 8.0f, 0, 0, 1, 1, 1 / 8.0f),
        new Box(0, 0, 7 / 8.0f, 1 / 8.0f, 1, 1),
        new Box(7 / 8.0f, 0, 7 / 8.0f, 1, 1, 1)
    };
    private static final Box[] SCAFFOLDING_BOTTOM = { new Box(0, 0, 0, 1, 1 / 8.0f, 1) };
    /**
     * A 5/16-high floor plus four 1/8-thick walls of full height.
     */
    private static final Box[] CAULDRON = {
        new Box(0, 0, 0, 1, 5 / 16.0f, 1),
        new Box(0, 0, 0, 1 / 8.0f, 1, 1),
        new Box(0, 0, 0, 1, 1, 1 / 8.0f),
        new Box(7 / 8.0f, 0, 0, 1, 1, 1),
        new Box(0, 0, 7 / 8.0f, 1, 1, 1)
    };

    /**
     * Anchored at the block centre and shifted by the column offset, which lies between -0.25 and
     * 0.25; at -0.25 the small stalk spans 0.25 to 0.375 on x.
     */
    private static final Box SMALL_BAMBOO = new Box(0.5f, 0, 0.5f, 10 / 16.0f, 1, 10 / 16.0f);
    private static final Box LARGE_BAMBOO = new Box(0.5f, 0, 0.5f, 11 / 16.0f, 1, 11 / 16.0f);

    private BedrockShapes() {}

    /**
     * Appends the Bedrock boxes for a block to {@code out}, in world coordinates. Reads live blocks through
     * {@code world}.
     */
    public static void collect(MotorWorld world, BlockState state, int x, int y, int z, Box entity,
                               boolean wantsDown, float fall, boolean leatherBoots, List<Box> out) {
        if (state.isAir()) return;

        // A custom shape overrides everything and is shifted by the integer position only, with no
        // column offset, panel thinning or bell lowering.
        VoxelShape exact = world.customShape(x, y, z);
        if (exact != null) {
            for (AABB a : exact.toAabbs()) {
                out.add(Box.of(a.minX + x, a.minY + y, a.minZ + z, a.maxX + x, a.maxY + y, a.maxZ + z));
            }
            return;
        }

        // Tables are shifted by the block position only; the bamboo box already carries its column
        // offset.
        Box[] special = special(state, x, y, z, entity, wantsDown, fall, leatherBoots);
        if (special != null) {
            for (Box box : special) out.add(box.offset(x, y, z));
            return;
        }

        BlockPos pos = new BlockPos(x, y, z);
        // An empty context gives a shape that does not depend on the moving entity.
        VoxelShape shape = state.getCollisionShape(world.getter(), pos, CollisionContext.empty());
        if (shape.isEmpty()) return;

        float dx = x, dz = z;
        // Taking away Java's offset and adding Bedrock's means a shape placed with Java's offset
        // ends up at Bedrock's; only x and z move.
        if (state.hasOffsetFunction()) {
            Vec3 javaOffset = state.getOffset(pos);
            float[] bedrock = randomOffset(x, z);
            dx += bedrock[0] - (float) javaOffset.x;
            dz += bedrock[1] - (float) javaOffset.z;
        }

        boolean thin = state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock;
        // Marks where this block's boxes begin so the bell step changes only them and not boxes
        // from earlier blocks already in out.
        int from = out.size();
        for (AABB aabb : shape.toAabbs()) {
            Box box = Box.of(aabb.minX, aabb.minY, aabb.minZ, aabb.maxX, aabb.maxY, aabb.maxZ);
            if (thin) box = thinSlab(box);
            out.add(box.offset(dx, y, dz));
        }

        lowerFloorBell(state, out, from);
    }

    /**
     * Special-cased shapes; null means use the block's own collision shape.
     */
    private static Box[] special(BlockState state, int x, int y, int z, Box e, boolean wantsDown, float fall,
                                 boolean leatherBoots) {
        // Checks run in order and the first match wins; bamboo builds a new array on each call,
        // while the other matches return shared arrays.
        Block block = state.getBlock();

        // Ender chests share the single chest's box.
        if (block instanceof EnderChestBlock) return SINGLE_CHEST;
        // Sea pickles have no collision.
        if (block instanceof SeaPickleBlock) return EMPTY;

        if (block instanceof BedBlock) return BED;
        if (state.is(Blocks.HONEY_BLOCK)) return HONEY;
        if (block instanceof LecternBlock) return LECTERN;
        if (block instanceof AbstractCauldronBlock) return CAULDRON;
        if (block instanceof ConduitBlock) return CONDUIT;
        if (block instanceof CactusBlock) return CACTUS;
        if (block instanceof EndPortalFrameBlock) return END_PORTAL_FRAME;
        if (block instanceof TurtleEggBlock) return TURTLE_EGG;
        if (block instanceof CandleCakeBlock) return CANDLE_CAKE;
        if (state.is(Blocks.DRAGON_EGG)) return FULL;

        if (block instanceof LanternBlock) {
            return state.getValue(LanternBlock.HANGING) ? HANGING_LANTERN : LANTERN;
        }
        if (block instanceof ChestBlock) return chest(state);
        // AGE 1 selects the wider stalk.
        if (block instanceof BambooStalkBlock) {
            float[] offset = randomOffset(x, z);
            Box base = state.getValue(BambooStalkBlock.AGE) == 1 ? LARGE_BAMBOO : SMALL_BAMBOO;
            return new Box[] { base.offset(offset[0], 0, offset[1]) };
        }
        if (block instanceof ScaffoldingBlock) return scaffolding(state, y, e, wantsDown);
        if (block instanceof PowderSnowBlock) {
            // Past a fall of 2.5 the 0.9-high box applies whatever the boots or intent.
            if (fall > 2.5f) return POWDER_SNOW_FALLING;
            // Standing on top needs leather boots and no attempt to descend.
            boolean above = e.minY > y + 1 - 1e-5f;
            // With y = 64, feet at 65.0 count as on top; feet at 64.5 do not, so the block gives
            // no boxes.
            return leatherBoots && above && !wantsDown ? FULL : EMPTY;
        }
        if (block instanceof IronBarsBlock) return bars(state);
        return null;
    }

    private static Box[] chest(BlockState state) {
        ChestType type = state.getValue(ChestBlock.TYPE);
        if (type == ChestType.SINGLE) return SINGLE_CHEST;
        Direction facing = state.getValue(ChestBlock.FACING);
        // Side on which the other half of the double chest lies.
        Direction connected = type == ChestType.LEFT
            ? switch (facing) {
                // For a LEFT half the partner lies one clockwise turn from facing (south to west,
                // east to south); NORTH and any other facing fall to east.
                case SOUTH -> Direction.WEST;
                case WEST -> Direction.NORTH;
                case EAST -> Direction.SOUTH;
                default -> Direction.EAST;
            }
            : switch (facing) {
                // For a RIGHT half the partner lies one counter-clockwise turn from facing; NORTH
                // and any other facing fall to west.
                case SOUTH -> Direction.EAST;
                case WEST -> Direction.SOUTH;
                case EAST -> Direction.NORTH;
                default -> Direction.WEST;
            };
        // Picks the box left open on the partner's side, e.g. facing NORTH as LEFT gives
        // EAST_CHEST, whose maxX reaches 1.
        return switch (connected) {
            case SOUTH -> SOUTH_CHEST;
            case WEST -> WEST_CHEST;
            case EAST -> EAST_CHEST;
            default -> NORTH_CHEST;
        };
    }

    private static Box[] scaffolding(BlockState state, int y, Box e, boolean wantsDown) {
        boolean above = e.minY > y + 1 - 1e-5f;
        boolean aboveOutline = e.minY > y - 1e-5f;
        // An entity on top that is not descending gets the platform and posts; otherwise only a
        // bottom-flagged scaffold with nonzero DISTANCE gives the floor slab, and only while the
        // feet are at or above the block's base.
        if (above && !wantsDown) return SCAFFOLDING_TOP;
        return state.getValue(ScaffoldingBlock.DISTANCE) != 0 && state.getValue(ScaffoldingBlock.BOTTOM)
            && aboveOutline ? SCAFFOLDING_BOTTOM : EMPTY;
    }

    private static Box[] bars(BlockState state) {
        boolean n = state.getValue(BlockStateProperties.NORTH), ea = state.getValue(BlockStateProperties.EAST);
        boolean s = state.getValue(BlockStateProperties.SOUTH), w = state.getValue(BlockStateProperties.WEST);
        int arms = (n ? 1 : 0) + (ea ? 1 : 0) + (s ? 1 : 0) + (w ? 1 : 0);
        // With no arms, null sends the block back to its Java collision shape.
        if (arms == 0) return null;
        Box[] out = new Box[arms];
        int i = 0;
        float lo = 7 / 16.0f, hi = 9 / 16.0f;
        // Each arm is 2/16 thick, centred, and runs from the centre to one edge; arms fill the
        // array in the order N, S, W, E.
        if (n) out[i++] = new Box(lo, 0, 0, hi, 1, 0.5f);
        if (s) out[i++] = new Box(lo, 0, 0.5f, hi, 1, 1);
        if (w) out[i++] = new Box(0, 0, lo, 0.5f, 1, hi);
        if (ea) out[i++] = new Box(0.5f, 0, lo, 1, 1, hi);
        // Straight runs get one box spanning the whole block.
        if (n && s) out[0] = new Box(lo, 0, 0, hi, 1, 1);
        if (w && ea) out[arms - 1] = new Box(0, 0, lo, 1, 1, hi);
        return out;
    }

    private static Box thinSlab(Box box) {
        float minX = box.minX, maxX = box.maxX, minY = box.minY, maxY = box.maxY, minZ = box.minZ, maxZ = box.maxZ;
        // An axis exactly 3/16 long is cut to THIN, keeping the face nearer the block edge: a
        // panel from 0.8125 to 1 becomes 0.8175 to 1.
        if (Math.abs(box.lengthX() - 3 / 16.0f) < 1e-4f) {
            if (minX < 0.5f) maxX = minX + THIN; else minX = maxX - THIN;
        }
        if (Math.abs(box.lengthY() - 3 / 16.0f) < 1e-4f) {
            if (minY < 0.5f) maxY = minY + THIN; else minY = maxY - THIN;
        }
        if (Math.abs(box.lengthZ() - 3 / 16.0f) < 1e-4f) {
            if (minZ < 0.5f) maxZ = minZ + THIN; else minZ = maxZ - THIN;
        }
        return new Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Bedrock's per-block horizontal offset for the given column, as {x, z}.
     */
    public static float[] randomOffset(int x, int z) {
        // Since >> binds tighter than ^, only the x product, with x read as unsigned, is shifted
        // by 32 before the XOR with the z product.
        long hash = 116129781L * z ^ 13442693585698817L * Integer.toUnsignedLong(x) >> 32;
        long mixed = hash * (42317861L * hash + 11L) >>> 16;
        // The int cast keeps the low 32 bits, sign-extended, before the XOR.
        long seed = (int) mixed ^ 0x6A09E667F3BCC909L;
        // Both generator states come from the same seed, the second from the seed plus a constant.
        long stateA = RandomSupport.mixStafford13(seed);
        long stateB = RandomSupport.mixStafford13(seed + -7046029254386353131L);
        Xoroshiro128PlusPlus prng = new Xoroshiro128PlusPlus(stateA, stateB);
        // The top 24 bits of a draw are scaled into [0, 1); one draw is discarded between them, so
        // z comes from the third value.
        float ox = quantise((prng.nextLong() >>> 40) * 5.9604645E-8f);
        prng.nextLong();
        float oz = quantise((prng.nextLong() >>> 40) * 5.9604645E-8f);
        return new float[] { ox, oz };
    }

    /**
     * Maps [0, 1) onto 16 evenly spaced values from -0.25 to 0.25, each 0.5/15 apart: 0 gives
     * -0.25, 0.5 gives index 8 and about 0.0167, and values just under 1 give 0.25.
     */
    private static float quantise(float random) {
        float min = -0.25f, max = 0.25f;
        int steps = 16;
        float stepSize = (max - min) / (steps - 1);
        float index = (float) Math.floor(steps * random);
        return min + index * stepSize;
    }

    /**
     * Floor-mounted bells lower the top of every box of the block by 3/16.
     */
    private static void lowerFloorBell(BlockState state, List<Box> out, int from) {
        // Bells with any other attachment keep their boxes; for a floor bell a top at 1.0 drops to
        // 0.8125.
        if (!(state.getBlock() instanceof BellBlock) || state.getValue(BellBlock.ATTACHMENT) != BellAttachType.FLOOR) return;
        for (int i = from; i < out.size(); i++) {
            Box b = out.get(i);
            out.set(i, new Box(b.minX, b.minY, b.minZ, b.maxX, b.maxY - 3 / 16.0f, b.maxZ));
        }
    }
}
