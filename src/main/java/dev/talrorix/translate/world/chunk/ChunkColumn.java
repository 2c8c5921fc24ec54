package dev.talrorix.translate.world.chunk;

import dev.talrorix.translate.world.block.BlockMappings;
import dev.talrorix.translate.world.block.BlockTag;
import dev.talrorix.translate.world.blockentity.BlockEntityStates;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.nbt.NbtMap;

/**
 * Cached Bedrock data of one chunk column: sections, biomes, block entities
 * and the sections still waiting for their data. Block updates for a waiting
 * section are queued and applied once its data arrives.
 */
public final class ChunkColumn {

	/** The chunk x coordinate. */
	public final int x;

	/** The chunk z coordinate. */
	public final int z;

	/** Cached Bedrock sections, by vertical section index. */
	public final BedrockSection[] sections;

	/** Biome cells, by vertical section index, {@code [qy<<4|qz<<2|qx]}. */
	public final int[][] biomes;

	/** Block entity data by {@code BlockPos} long. */
	public final Long2ObjectOpenHashMap<NbtMap> blockEntities = new Long2ObjectOpenHashMap<>();

	public final boolean requestMode;

	/** Sections waiting for their data. */
	private final boolean[] pending;

	/**
	 * Block updates (layer, xzy index, runtime id) received while their section
	 * awaits data, applied on arrival.
	 */
	private final List<QueuedUpdate>[] queued;

	private int pendingCount;

	public boolean javaSent;

	public record QueuedUpdate(int layer, int index, int runtimeId) {}

	/**
	 * sectionCount fixes the length of the sections, biomes, pending and queued arrays.
	 */
	public ChunkColumn(int x, int z, int sectionCount, boolean requestMode) {
		this.x = x;
		this.z = z;
		this.sections = new BedrockSection[sectionCount];
		this.biomes = new int[sectionCount][];
		this.requestMode = requestMode;
		this.pending = new boolean[sectionCount];
		@SuppressWarnings("unchecked") List<QueuedUpdate>[] q = new List[sectionCount];
		this.queued = q;
	}

	public void markPending(int sectionIndex) {
		// Out-of-range indices are ignored, and a repeated mark counts once, so pendingCount
		// equals the number of true entries.
		if (sectionIndex >= 0 && sectionIndex < pending.length && !pending[sectionIndex]) {
			pending[sectionIndex] = true;
			pendingCount++;
		}
	}

	public boolean isPending(int sectionIndex) {
		return sectionIndex >= 0 && sectionIndex < pending.length && pending[sectionIndex];
	}

	public int pendingCount() {
		return pendingCount;
	}

	/** Store the decoded section data and apply queued updates. */
	public boolean resolve(int sectionIndex, BedrockSection section, int airRuntimeId) {
		// Data for a section that is not awaited, or that arrives a second time, is rejected and
		// not stored.
		if (!isPending(sectionIndex)) {
			return false;
		}
		this.pending[sectionIndex] = false;
		this.pendingCount--;
		// The section is stored before the queued updates are applied. They run in arrival order,
		// so the last write to an index wins.
		this.sections[sectionIndex] = section;
		List<QueuedUpdate> updates = queued[sectionIndex];
		this.queued[sectionIndex] = null;
		if (updates != null) {
			for (QueuedUpdate update : updates) {
				section.set(update.layer(), update.index(), update.runtimeId(), airRuntimeId);
			}
		}
		return true;
	}

	public void queue(int sectionIndex, QueuedUpdate update) {
		// No range check here: sectionIndex must lie in 0 to sectionCount - 1. Updates are queued
		// whether or not the section is pending.
		if (queued[sectionIndex] == null) {
			queued[sectionIndex] = new ArrayList<>();
		}
		queued[sectionIndex].add(update);
	}

	/** The cached section, or null when out of range or without data. */
	public BedrockSection section(int sectionIndex) {
		return sectionIndex >= 0 && sectionIndex < sections.length ? sections[sectionIndex] : null;
	}

	/** The cached block entity NBT at block coordinates, or null. */
	public NbtMap blockEntity(int x, int y, int z) {
		return blockEntities.get(BlockPos.asLong(x, y, z));
	}

	/**
	 * The cached runtime id of a layer or {@code airRuntimeId} when the section
	 * has no data.
	 */
	public int runtimeId(int sectionIndex, int layer, int x, int y, int z, int airRuntimeId) {
		BedrockSection section = section(sectionIndex);
		return section == null ? airRuntimeId : section.get(layer, BedrockSection.index(x, y, z), airRuntimeId);
	}

	/**
	 * The Java state of the given Bedrock layers, derived from the block entity
	 * when there is one and waterlogged when the second layer holds water.
	 */
	public static BlockState javaState(BlockMappings mappings, int layer0, int layer1, NbtMap be, int x, int z) {
		BlockState state = mappings.java(layer0);
		BlockTag tag = mappings.tag(layer0);
		// The block entity can change the state only when the tag marks a block entity and NBT is
		// present.
		if (tag.isBlockEntity() && be != null) {
			state = BlockEntityStates.derive(tag, state, be, x, z, mappings);
		}
		// Water in the second layer waterlogs a non-air block.
		if (layer1 != mappings.airRuntimeId && layer0 != mappings.airRuntimeId
				&& mappings.tag(layer1) == BlockTag.WATER) {
			// A state with no waterlogged variant is left as it is.
			BlockState waterlogged = mappings.data.waterlogged(state);
			if (waterlogged != null) {
				state = waterlogged;
			}
		}
		return state;
	}

	/**
	 * The Java state at block coordinates, derived from the neighbours above and
	 * below for the states whose Java visuals depend on them.
	 */
	public BlockState derivedStateAt(BlockMappings mappings, DimensionInfo dimension, int x, int y, int z) {
		BlockState state = javaStateAt(mappings, dimension, x, y, z);
		// Returning early saves the two neighbour lookups.
		if (!VerticalStates.dependsOnNeighbours(state)) {
			return state;
		}
		// The neighbours above and below may lie in another section, and they read as AIR when
		// that section has no data.
		return VerticalStates.derive(state,
				javaStateAt(mappings, dimension, x, y + 1, z),
				javaStateAt(mappings, dimension, x, y - 1, z));
	}

	/** The Java state at block coordinates, AIR without data. */
	public BlockState javaStateAt(BlockMappings mappings, DimensionInfo dimension, int x, int y, int z) {
		// y >> 4 rounds toward negative infinity, so y=-1 gives section -1. A negative result from
		// bedrockIndex means the height is outside the stored range.
		int sectionIndex = dimension.bedrockIndex(y >> 4);
		if (sectionIndex < 0) {
			return Blocks.AIR.defaultBlockState();
		}
		BedrockSection section = section(sectionIndex);
		if (section == null) {
			return Blocks.AIR.defaultBlockState();
		}
		// index masks x and z, so world coordinates can be passed unchanged.
		int index = BedrockSection.index(x, y, z);
		int air = mappings.airRuntimeId;
		// The block entity is looked up with world coordinates, because its keys are BlockPos
		// longs.
		return javaState(mappings, section.get(0, index, air), section.get(1, index, air), blockEntity(x, y, z), x, z);
	}
}
