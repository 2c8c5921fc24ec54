package dev.talrorix.physics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Per-block physics queries without vanilla entity context, read through {@link MotorWorld}.
 * Block shapes come from {@link BedrockShapes}.
 */
public final class BedrockBlocks {
    /** Fluid kind of a cell: 0 none, 1 water, 2 lava. */
    public static final int NO_FLUID = 0;
    /**
     * Integer codes are compared directly in flow(), where a neighbour must match the cell's own
     * kind.
     */
    public static final int WATER = 1;
    public static final int LAVA = 2;

    /**
     * Open trapdoors are climbable only in the case handled in climbable(), so they stay out of
     * this set.
     */
    private static final Set<Block> CLIMBABLE = Set.of(Blocks.LADDER, Blocks.VINE, Blocks.SCAFFOLDING,
            Blocks.CAVE_VINES, Blocks.CAVE_VINES_PLANT, Blocks.TWISTING_VINES, Blocks.TWISTING_VINES_PLANT,
            Blocks.WEEPING_VINES, Blocks.WEEPING_VINES_PLANT);

    /** Entity box placed far below the world, used when no entity takes part in a shape query. */
    private static final Box NO_ENTITY = new Box(0.0f, -Float.MAX_VALUE, 0.0f, 0.0f, -Float.MAX_VALUE, 0.0f);

    /**
     * Static queries only; never instantiated.
     */
    private BedrockBlocks() {
    }

    /** Ground friction of a block. */
    public static float friction(BlockState state) {
        if (state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.FROSTED_ICE)) {
            return 0.98f;
        }
        if (state.is(Blocks.SLIME_BLOCK) || state.is(Blocks.HONEY_BLOCK)) {
            return 0.8f;
        }
        if (state.is(Blocks.BLUE_ICE)) {
            return 0.989f;
        }
        // Any block not listed above uses 0.6.
        return 0.6f;
    }

    /** Jump height multiplier of the block under the feet. */
    public static float jumpFactor(BlockState state) {
        return state.is(Blocks.HONEY_BLOCK) ? 0.6f : 1.0f;
    }

    /** Walking-speed multiplier of the block under the feet. */
    public static float groundSpeedFactor(BlockState state) {
        return state.is(Blocks.SOUL_SAND) ? 0.543f : 1.0f;
    }

    /**
     * Whether the block can be climbed; an open trapdoor counts when it sits above a ladder facing
     * the same way.
     */
    public static boolean climbable(MotorWorld world, BlockState state, int x, int y, int z) {
        if (CLIMBABLE.contains(state.getBlock())) {
            return true;
        }
        // The OPEN check comes first. Only an open trapdoor can count, and then only above a
        // ladder with the same FACING.
        if (state.getBlock() instanceof TrapDoorBlock && state.getValue(TrapDoorBlock.OPEN)) {
            BlockState below = world.block(x, y - 1, z);
            return below.getBlock() instanceof LadderBlock
                    && below.getValue(LadderBlock.FACING) == state.getValue(TrapDoorBlock.FACING);
        }
        return false;
    }

    public static boolean isScaffolding(BlockState state) {
        return state.is(Blocks.SCAFFOLDING);
    }

    /** Fluid kind of a cell: {@link #NO_FLUID}, {@link #WATER} or {@link #LAVA}. */
    public static int fluidKind(BlockState state) {
        FluidState fluid = state.getFluidState();
        if (fluid.isEmpty()) {
            return NO_FLUID;
        }
        // Still and flowing variants map to the same kind.
        if (fluid.getType() == Fluids.WATER || fluid.getType() == Fluids.FLOWING_WATER) {
            return WATER;
        }
        if (fluid.getType() == Fluids.LAVA || fluid.getType() == Fluids.FLOWING_LAVA) {
            return LAVA;
        }
        // Any other non-empty fluid type is treated as no fluid.
        return NO_FLUID;
    }

    /** The raw fluid height a flow pass consumes. */
    public static float rawHeight(BlockState state) {
        FluidState fluid = state.getFluidState();
        if (fluid.isEmpty()) {
            return 0.0f;
        }
        // Waterlogged blocks count as full height.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return 1.0f;
        }
        if (fluid.hasProperty(FlowingFluid.FALLING) && fluid.getValue(FlowingFluid.FALLING)) {
            return 1.0f;
        }
        // Amount 8 gives 8/9 ≈ 0.889, so only waterlogged or falling fluid reaches 1.0.
        return fluid.getAmount() / 9.0f;
    }

    /**
     * The unit flow direction at a fluid cell, with neighbour heights weighed against
     * {@code ownHeight}; falling fluid beside a barrier is additionally steered downward.
     */
    public static Vec3f flow(
            MotorWorld world,
            int kind,
            int x,
            int y,
            int z,
            float ownHeight,
            float fallDistance,
            boolean boots
    ) {
        float dx = 0.0f;
        float dz = 0.0f;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int nx = x + dir.getStepX();
            int nz = z + dir.getStepZ();
            BlockState neighbourState = world.block(nx, y, nz);
            int neighbour = fluidKind(neighbourState);
            // A neighbour holding the other fluid kind adds nothing to the flow.
            if (neighbour != NO_FLUID && neighbour != kind) {
                continue;
            }

            float height = neighbour == NO_FLUID ? 0.0f : rawHeight(neighbourState);
            float weight = 0.0f;
            // A height of 0 means the neighbour is empty or not fluid, so the cell below it is
            // examined.
            if (height == 0.0f) {
                BlockState belowState = world.block(nx, y - 1, nz);
                int below = fluidKind(belowState);
                if (blocksMotion(world, neighbourState, nx, y, nz, fallDistance, boots)) {
                    // Solid neighbour: the fluid cannot run into it horizontally.
                } else if (below == NO_FLUID || below == kind) {
                    // Here the weight is ownHeight - height + 8/9. With own 0.889 and fluid below
                    // at 0.889, the weight is 0.889, which pulls flow toward the drop.
                    height = below == NO_FLUID ? 0.0f : rawHeight(belowState);
                    if (height > 0.0f) {
                        // Fluid under an empty neighbour: weighed one level lower.
                        weight = ownHeight - (height - 8.0f / 9.0f);
                    }
                }
            } else if (height > 0.0f) {
                // A lower neighbour gives a positive weight and pushes flow toward it. A higher
                // one gives a negative weight and pushes flow away.
                weight = ownHeight - height;
            }
            if (weight == 0.0f) {
                continue;
            }
            // getStepX/getStepZ are -1, 0 or 1, so each side adds its weight along one axis.
            dx += dir.getStepX() * weight;
            dz += dir.getStepZ() * weight;
        }

        Vec3f flow = new Vec3f(dx, 0.0f, dz).normalize();

        // Falling fluid touching a barrier gets a downward shove.
        if (fallingBesideBarrier(world, x, y, z)) {
            // Adding -6 to y and renormalising, for example from (1,0,0), gives about
            // (0.164,-0.986,0), so downward motion dominates.
            return flow.add(0.0f, -6.0f, 0.0f).normalize();
        }
        return flow;
    }

    private static boolean fallingBesideBarrier(MotorWorld world, int x, int y, int z) {
        FluidState fluid = world.block(x, y, z).getFluidState();
        // Only falling fluid gets the downward shove. A still source returns false here.
        if (!fluid.hasProperty(FlowingFluid.FALLING) || !fluid.getValue(FlowingFluid.FALLING)) {
            return false;
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int nx = x + dir.getStepX();
            int nz = z + dir.getStepZ();
            // A collision at the fluid's own level or one block above counts as a barrier.
            if (hasCollision(world, nx, y, nz) || hasCollision(world, nx, y + 1, nz)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasCollision(MotorWorld world, int x, int y, int z) {
        BlockState state = world.block(x, y, z);
        if (state.isAir()) {
            return false;
        }
        List<Box> boxes = new ArrayList<>(4);
        // Queried with NO_ENTITY and zero fall distance, so no entity state affects the shape.
        BedrockShapes.collect(world, state, x, y, z, NO_ENTITY, false, 0.0f, false, boxes);
        return !boxes.isEmpty();
    }

    /**
     * Tests the collision union of a block: it blocks motion when its average side length reaches
     * 35/48 of a block or its height reaches a full block. Cobwebs, bamboo saplings and air never
     * block.
     */
    public static boolean blocksMotion(
            MotorWorld world,
            BlockState state,
            int x,
            int y,
            int z,
            float fallDistance,
            boolean boots
    ) {
        if (state.is(Blocks.COBWEB) || state.is(Blocks.BAMBOO_SAPLING) || state.isAir()) {
            return false;
        }
        List<Box> boxes = new ArrayList<>(4);
        // Unlike hasCollision, this passes the caller's fall distance and boots flag into the
        // shape query.
        BedrockShapes.collect(world, state, x, y, z, new Box(0, 0, 0, 0, 0, 0), false, fallDistance, boots, boxes);
        if (boxes.isEmpty()) {
            return false;
        }
        Box union = new Box(0, 0, 0, 0, 0, 0);
        for (Box box : boxes) {
            // Each box is shifted back by the block's position before merging, so the thresholds
            // below read block-local sizes.
            union = box.offset(-x, -y, -z).union(union);
        }
        // 0.7291666 is 35/48. A 1×0.5×1 slab averages 0.833 and blocks, while a 1×0.0625×1 layer
        // averages 0.6875 and does not.
        return union.averageSideLength() >= 0.7291666666666666 || union.lengthY() >= 1.0;
    }

}
