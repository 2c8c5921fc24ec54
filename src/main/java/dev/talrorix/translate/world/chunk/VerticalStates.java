package dev.talrorix.translate.world.chunk;

import dev.talrorix.translate.world.blockentity.BlockEntityStates;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Recomputes block states that Java derives from the blocks above and below: the snowy flag, the
 * instrument of unpowered note blocks, and the body blocks of kelp and vines.
 */
public final class VerticalStates {
 /**
  * Maps each plant tip to its body block. A tip becomes body when the next block in its growth
  * direction is the same plant or its body.
  */
 private static final Map<Block, Block> BODY = Map.of(
		 Blocks.KELP, Blocks.KELP_PLANT,
		 Blocks.TWISTING_VINES, Blocks.TWISTING_VINES_PLANT,
		 Blocks.WEEPING_VINES, Blocks.WEEPING_VINES_PLANT,
		 Blocks.CAVE_VINES, Blocks.CAVE_VINES_PLANT);

	/** Growth direction of each plant; the neighbour on that side decides whether a block becomes body. */
	 private static final Map<Block, Direction> GROWTH = Map.of(
			 Blocks.KELP, Direction.UP,
			 Blocks.TWISTING_VINES, Direction.UP,
			 Blocks.WEEPING_VINES, Direction.DOWN,
			 Blocks.CAVE_VINES, Direction.DOWN);

	private VerticalStates() {
	}

	/**
	 * Cheap filter for derive: true for every state that derive may change. Powered note blocks
	 * keep their instrument, so they are excluded.
	 */
	public static boolean dependsOnNeighbours(BlockState state) {
		return state.hasProperty(BlockStateProperties.SNOWY)
				|| state.is(Blocks.NOTE_BLOCK) && !state.getValue(NoteBlock.POWERED)
				|| BODY.containsKey(state.getBlock());
	}

	/**
	 * Returns the state derived from its neighbours, or the same instance when nothing changes.
	 */
	public static BlockState derive(BlockState state, BlockState above, BlockState below) {
		// Snowy depends only on the block above; the block below is ignored.
		if (state.hasProperty(BlockStateProperties.SNOWY)) {
			boolean snowy = JavaChunkBuilder.isSnow(above);
			return state.getValue(BlockStateProperties.SNOWY) == snowy ? state : state.setValue(BlockStateProperties.SNOWY, snowy);
		}
		if (state.is(Blocks.NOTE_BLOCK) && !state.getValue(NoteBlock.POWERED)) {
			return state.setValue(NoteBlock.INSTRUMENT, instrument(above, below));
		}
		Block body = BODY.get(state.getBlock());
		if (body != null) {
			// Kelp and twisting vines look at the block above, weeping and cave vines at the block
			// below. Example: kelp with kelp above becomes kelp plant, and the topmost kelp stays
			// a tip.
			BlockState next = GROWTH.get(state.getBlock()) == Direction.UP ? above : below;
			boolean continued = next.is(state.getBlock()) || next.is(body);
			return continued ? BlockEntityStates.copy(state, body) : state;
		}
		return state;
	}
 /**
		* An instrument that works above a note block wins; otherwise the block below decides, falling
		* back to harp when that one only works above a note block.
		*/
	static NoteBlockInstrument instrument(BlockState above, BlockState below) {
		NoteBlockInstrument fromAbove = above.instrument();
		if (fromAbove.worksAboveNoteBlock()) {
			return fromAbove;
		}
		NoteBlockInstrument fromBelow = below.instrument();
		return fromBelow.worksAboveNoteBlock() ? NoteBlockInstrument.HARP : fromBelow;
	}

	/** Resolves the neighbour-dependent states of a column in place. */
	static void apply(LevelChunkSection[] sections) {
		BlockState air = Blocks.AIR.defaultBlockState();
		for (int j = 0; j < sections.length; j++) {
			PalettedContainer<BlockState> states = sections[j].getStates();
			// sections without any candidate state skip the cell scan
			if (!states.maybeHas(VerticalStates::dependsOnNeighbours)) {
				continue;
			}
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						BlockState state = states.get(x, y, z);
						if (!dependsOnNeighbours(state)) {
							continue;
						}
						// At a section's top row the block above is read from the next section's
						// bottom row. Above the topmost section it counts as air, and below the
						// lowest one likewise. Lower cells are already rewritten when read here;
						// since both tip and body count as continuation, a rewritten neighbour
						// still counts.
						BlockState above = y < 15 ? states.get(x, y + 1, z) : j + 1 < sections.length ? sections[j + 1].getStates().get(x, 0, z) : air;
						BlockState below = y > 0 ? states.get(x, y - 1, z) : j > 0 ? sections[j - 1].getStates().get(x, 15, z) : air;
						BlockState next = derive(state, above, below);
						// Relies on derive returning the same instance when nothing changes, so
						// unchanged cells are not written back.
						if (next != state) {
							states.getAndSetUnchecked(x, y, z, next);
						}
					}
				}
			}
		}
	}
}
