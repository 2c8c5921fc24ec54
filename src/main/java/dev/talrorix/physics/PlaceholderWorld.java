package dev.talrorix.physics;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A world that reports barrier placeholders inside the covered sections and otherwise answers
 * from the wrapped world. Columns holding covered sections count as loaded.
 */
public final class PlaceholderWorld implements MotorWorld {

	/** The block reported inside covered sections. */
	private static final BlockState PLACEHOLDER = Blocks.BARRIER.defaultBlockState();

	private final MotorWorld base;
	private final LongSet sections;
	private final LongSet columns;

	/**
	 * Both sets are held as given, not copied, so later changes to them show through.
	 */
	private PlaceholderWorld(final MotorWorld base, final LongSet sections, final LongSet columns) {
		this.base = base;
		this.sections = sections;
		this.columns = columns;
	}

	/** Wraps {@code base}, or returns it untouched when there is nothing to cover. */
	public static MotorWorld wrap(final MotorWorld base, final LongSet sections) {
		// Columns are derived once here, so later additions to sections don't mark new columns
		// loaded.
		return wrap(base, sections, columnsOf(sections));
	}

	public static MotorWorld wrap(
			final MotorWorld base,
			final LongSet sections,
			final LongSet columns) {
		// Null or empty sections return base itself, so the result is not always a
		// PlaceholderWorld.
		return sections == null || sections.isEmpty()
				? base
				: new PlaceholderWorld(base, sections, columns);
	}

	/** The chunk columns containing at least one of the given sections. */
	public static LongSet columnsOf(final LongSet sections) {
		final LongSet columns = new LongOpenHashSet();
		if (sections == null) return columns;
		for (final long section : sections)
			columns.add(ChunkPos.pack(SectionPos.x(section), SectionPos.z(section)));
		return columns;
	}

	private boolean covers(final int x, final int y, final int z) {
		// >> 4 floors negatives (-1 >> 4 is -1, where -1 / 16 would be 0). Heights outside the
		// build range are never covered and fall through to base.
		return sections.contains(SectionPos.asLong(x >> 4, y >> 4, z >> 4))
				&& !base.getter().isOutsideBuildHeight(y);
	}

	@Override
	public BlockState block(final int x, final int y, final int z) {
		return covers(x, y, z) ? PLACEHOLDER : base.block(x, y, z);
	}

	@Override
	public boolean chunkLoaded(final int blockX, final int blockZ) {
		// A column counts as loaded if base has it or a covered section lies in it.
		return base.chunkLoaded(blockX, blockZ)
				|| columns.contains(ChunkPos.pack(blockX >> 4, blockZ >> 4));
	}

	@Override
	public BlockGetter getter() {
		return base.getter();
	}

	@Override
	public void entityColliders(final Box area, final List<Box> out) {
		base.entityColliders(area, out);
	}

	@Override
	public boolean livingEntityIn(final Box area) {
		return base.livingEntityIn(area);
	}

	@Override
	public VoxelShape customShape(final int x, final int y, final int z) {
		// Null inside covered sections, so the barrier's own shape applies even where base has an
		// override.
		return covers(x, y, z) ? null : base.customShape(x, y, z);
	}
}
