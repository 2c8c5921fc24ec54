package dev.talrorix.physics;

import java.util.List;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The blocks and entities the motor collides against.
 *
 */
public interface MotorWorld {

	/** Block at a position. */
	BlockState block(int x, int y, int z);

	/** True when a block query at this column may observe a loaded chunk. */
	boolean chunkLoaded(int blockX, int blockZ);

	/** Block owner used by the vanilla query APIs. */
	BlockGetter getter();

	/** Adds the collision boxes of entities overlapping {@code area} to {@code out}. */
	void entityColliders(Box area, List<Box> out);

	/** True when at least one living entity overlaps {@code area}. */
	boolean livingEntityIn(Box area);

	/**
	 * A custom collision shape for the block at this position, or {@code null} to fall back to
	 * the block's own shape.
	 */
	default VoxelShape customShape(final int x, final int y, final int z) {
		// Worlds with no overrides keep this, so every block collides with its own shape.
		return null;
	}
}
