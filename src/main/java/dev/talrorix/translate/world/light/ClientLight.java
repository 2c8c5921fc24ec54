package dev.talrorix.translate.world.light;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.SessionManager;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.LongPredicate;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Client-side lighting of received chunk columns: tasks are queued per column and drained within a
 * per-frame time budget, after which the column is lit and its borders with lit neighbours are checked.
 */
public final class ClientLight {
	/**
	 * The frame's lighting budget, in ns: drain until it's spent and leave the rest for the next frame.
	 */
	static final long FRAME_BUDGET_NS = 3_000_000L;

	/**
	 * Size past which forgotten columns without stored light are pruned.
	 */
	private static final int FORGOTTEN_PRUNE_SIZE = 4096;

	/**
	 * The four horizontal neighbours whose borders are exchanged with a newly lit column.
	 */
	private static final Direction[] HORIZONTAL = { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };

	private static ClientLevel trackedLevel;
	/**
	 * Columns lit since the level began being tracked. FORGOTTEN holds lit columns that were
	 * forgotten, so their next step relights them from scratch.
	 */
	private static final LongOpenHashSet LIT = new LongOpenHashSet();
	private static final LongOpenHashSet FORGOTTEN = new LongOpenHashSet();
	/**
	 * Columns whose chunk was gone when their task ran while light was still on; revived once the
	 * chunk is back.
	 */
	private static final LongOpenHashSet ABSENT = new LongOpenHashSet();
	/**
	 * Insertion order is queue order. Each column holds one task, built by chaining later tasks
	 * onto earlier ones.
	 */
	private static final Long2ObjectLinkedOpenHashMap<Runnable> PENDING = new Long2ObjectLinkedOpenHashMap<>();

	private ClientLight() {
	}

	public static void onChunk(ClientLevel level, int x, int z, Runnable task) {
		track(level);
		long key = ChunkPos.pack(x, z);
		// A chunk that arrives again is no longer absent; its new task takes over.
		ABSENT.remove(key);
		hold(key, task);
	}

	/** Queues a removal task behind the column's pending tasks. */
	public static void onRemoval(ClientLevel level, ChunkPos pos, Runnable task) {
		track(level);
		hold(pos.pack(), task);
	}

	/**
	 * A column was forgotten; a lit one is remembered so that its next light step relights it.
	 */
	public static void onForget(ClientLevel level, ChunkPos pos) {
		// Forget events from a level other than the tracked one are ignored.
		if (level != trackedLevel) {
			return;
		}
		forgotten(pos.pack(), level.getLightEngine());
	}

	static void forgotten(long key, LevelLightEngine engine) {
		LightProbe.forgotten(key);
		ABSENT.remove(key);
		// only columns that were lit are remembered as forgotten
		if (LIT.remove(key)) {
			FORGOTTEN.add(key);
			if (FORGOTTEN.size() > FORGOTTEN_PRUNE_SIZE) {
				// drop the columns whose light storage has emptied
				FORGOTTEN.removeIf(column -> !hasLight(engine, column));
			}
		}
	}

	/**
	 * Whether the section's column has a queued task and isn't lit yet.
	 */
	public static boolean waitsForLight(long sectionNode) {
		// Fast path for the common case of an empty queue.
		if (PENDING.isEmpty()) {
			return false;
		}
		long column = ChunkPos.pack(SectionPos.x(sectionNode), SectionPos.z(sectionNode));
		return PENDING.containsKey(column) && !LIT.contains(column);
	}

	/** Revives absent columns and drains the queue within the frame budget; state of another level is reset. */
	public static void onFrame(ClientLevel level) {
		if (level != trackedLevel) {
			// a leftover queue belongs to a level that is no longer shown
			if (!PENDING.isEmpty() || !ABSENT.isEmpty()) {
				// Clears everything, including the tracked level, so the next chunk of the shown
				// level starts fresh.
				reset();
			}
			LightProbe.onFrame(level);
			return;
		}
		if (!ABSENT.isEmpty()) {
			// before the drain, so revived columns join this frame's work
			revive(level.getLightEngine(), level.getChunkSource());
		}
		if (!PENDING.isEmpty()) {
			long start = System.nanoTime();
			int done = drain(FRAME_BUDGET_NS, System::nanoTime, (key, task) -> lightChunk(level, key, task));
			if (!PENDING.isEmpty()) {
				DebugStats.inc("world.lightDeferredFrames");
			}
			DebugStats.add("world.lightFrameChunks", done);
			DebugStats.inc("world.lightFrames");
			DebugStats.add("world.lightFrameNanos", System.nanoTime() - start);
		}
		LightProbe.onFrame(level);
	}

	/** Runs pending tasks in order until the budget is spent; at least one runs. */
	static int drain(long budgetNs, LongSupplier clock, Step step) {
		long start = clock.getAsLong();
		int done = 0;
		while (!PENDING.isEmpty()) {
			long key = PENDING.firstLongKey();
			// The entry is removed before its task runs. A task that queues work for the same
			// column therefore lands at the tail instead of being chained onto itself.
			step.run(key, PENDING.removeFirst());
			done++;
			// The budget is checked after each task, so at least one runs and a slow task can
			// overshoot the budget. Example: with a 3 ms budget and 2 ms tasks, two run (2 ms,
			// then 4 ms ≥ 3 ms stops).
			if (clock.getAsLong() - start >= budgetNs) {
				break;
			}
		}
		return done;
	}

	/** New columns join at the tail; a queued column keeps its place and runs the new task after the earlier one. */
	static void hold(long key, Runnable task) {
		Runnable earlier = PENDING.get(key);
		// Putting to an existing key keeps its queue position, so the chained task runs where the
		// earlier one would have.
		PENDING.put(key, earlier == null ? task : () -> {
			earlier.run();
			task.run();
		});
	}

	interface Step {
		void run(long key, Runnable task);
	}

	/** Resets on the client thread unless a session is still active on the tracked level. */
	public static void resetLater() {
		Minecraft minecraft = Minecraft.getInstance();
		// Without a client instance there is no thread to defer to, so the reset happens at once.
		if (minecraft == null) {
			reset();
			return;
		}
		minecraft.execute(() -> {
			// Checked on the client thread, so state survives when a session is active again on
			// the same level by then.
			if (!SessionManager.isActive() || minecraft.level != trackedLevel) {
				reset();
			}
		});
	}

	static void reset() {
		trackedLevel = null;
		LIT.clear();
		FORGOTTEN.clear();
		ABSENT.clear();
		PENDING.clear();
		LightProbe.reset();
	}

	static boolean tracking() {
		return trackedLevel != null;
	}

	private static void track(ClientLevel level) {
		// Switching levels drops all state of the previous level before tracking the new one.
		if (trackedLevel != level) {
			reset();
			trackedLevel = level;
		}
	}

	private static void lightChunk(ClientLevel level, long key, Runnable task) {
		if (!step(level.getLightEngine(), level.getChunkSource(), key, task)) {
			return;
		}
		int x = ChunkPos.getX(key);
		int z = ChunkPos.getZ(key);
		// Marks the surrounding 3×3 columns dirty, since the border light of neighbouring columns
		// may have changed.
		level.setSectionRangeDirty(x - 1, level.getMinSectionY(), z - 1, x + 1, level.getMaxSectionY(), z + 1);
		LightProbe.lit(key);
	}

	/**
	 * Runs the column's task and lights the column, relighting it when it was lit or forgotten before.
	 * Returns false when the chunk is gone; a column that still has light on is then parked as absent.
	 */
	static boolean step(LevelLightEngine engine, LightChunkGetter chunks, long key, Runnable task) {
		// The task and pending light updates run first, so the chunk lookup sees the chunk as the
		// task left it.
		task.run();
		engine.runLightUpdates();
		int x = ChunkPos.getX(key);
		int z = ChunkPos.getZ(key);
		LightChunk chunk = chunks.getChunkForLighting(x, z);
		if (chunk == null) {
			dropQueuedSky(engine, x, z);
			// Only a column whose light is still on is parked; revive re-enables its light later.
			if (engine.lightOnInColumn(SectionPos.getZeroNode(x, z))) {
				LIT.remove(key);
				ABSENT.add(key);
				DebugStats.inc("world.lightAbsent");
			}
			return false;
		}
		boolean resend = LIT.contains(key) || FORGOTTEN.remove(key);
		// Lit neighbours are tested before this column is added to LIT, so it never counts itself.
		light(engine, chunks, chunk.getSkyLightSources(), x, z, resend, LIT::contains);
		LIT.add(key);
		return true;
	}

	/**
	 * Lights a column: propagates its sources, pulls light across the borders of lit neighbours and
	 * reports every section of the column as updated. A resend clears the column's light first.
	 */
	public static void light(LevelLightEngine engine, LightChunkGetter chunks, ChunkSkyLightSources sources, int x, int z,
			boolean resend, LongPredicate lit) {
		dropQueuedSky(engine, x, z);
		if (resend) {
			// The old light is cleared and flushed before propagation, so stale values don't
			// remain as sources.
			clearColumn(engine, x, z);
			engine.runLightUpdates();
			DebugStats.inc("world.relitChunks");
		}
		engine.propagateLightSources(new ChunkPos(x, z));
		for (Direction side : HORIZONTAL) {
			int nx = x + side.getStepX();
			int nz = z + side.getStepZ();
			if (lit.test(ChunkPos.pack(nx, nz))) {
				pullFromNeighbour(engine, sources, x, z, side);
				if (resend) {
					// Only a relit column can have fed light into its neighbours, so only a resend
					// rechecks their side of the border.
					recheckNeighbourBorder(engine, nx, nz, side.getOpposite());
				}
			}
		}
		engine.runLightUpdates();
		// Every light section is reported for both layers, including sections that hold no data.
		for (int sectionY = engine.getMinLightSection(); sectionY < engine.getMaxLightSection(); sectionY++) {
			SectionPos section = SectionPos.of(x, sectionY, z);
			chunks.onLightUpdate(LightLayer.SKY, section);
			chunks.onLightUpdate(LightLayer.BLOCK, section);
		}
		DebugStats.inc("world.litChunks");
	}

	/**
	 * Requeues absent columns whose chunk is back, re-enabling their light sections.
	 */
	static void revive(LevelLightEngine engine, LightChunkGetter chunks) {
		LongIterator columns = ABSENT.iterator();
		while (columns.hasNext()) {
			long key = columns.nextLong();
			int x = ChunkPos.getX(key);
			int z = ChunkPos.getZ(key);
			// Columns with a queued task stay absent and are retried on a later frame.
			if (PENDING.containsKey(key)) {
				continue; // a task for this column is still queued
			}
			if (chunks.getChunkForLighting(x, z) == null) {
				continue;
			}
			// mark it forgotten so its next step relights the whole column
			columns.remove();
			FORGOTTEN.add(key);
			// Together with the FORGOTTEN mark, the queued enable is followed by a full relight
			// when the column's step runs.
			hold(key, () -> enableSections(engine, chunks, x, z));
			DebugStats.inc("world.lightRevived");
		}
	}

	/** Does nothing when the chunk is gone again. */
	private static void enableSections(LevelLightEngine engine, LightChunkGetter chunks, int x, int z) {
		if (!(chunks.getChunkForLighting(x, z) instanceof ChunkAccess chunk)) {
			return;
		}
		engine.setLightEnabled(new ChunkPos(x, z), true);
		LevelChunkSection[] sections = chunk.getSections();
		for (int i = 0; i < sections.length; i++) {
			engine.updateSectionStatus(SectionPos.of(x, chunk.getSectionYFromSectionIndex(i), z), sections[i].hasOnlyAir());
		}
	}

	static int pending() {
		return PENDING.size();
	}

	static boolean isHeld(long key) {
		return PENDING.containsKey(key);
	}

	static boolean isAbsent(long key) {
		return ABSENT.contains(key);
	}

	static boolean isLit(long key) {
		return LIT.contains(key);
	}

	/** Queues an empty task for the column. */
	static void markPending(long key) {
		hold(key, () -> {
		});
	}


	/**
	 * Discards the sky light data queued for the column.
	 */
	private static void dropQueuedSky(LevelLightEngine engine, int x, int z) {
		for (int sectionY = engine.getMinLightSection(); sectionY < engine.getMaxLightSection(); sectionY++) {
			// Passing null discards any sky data already queued for the section.
			engine.queueSectionData(LightLayer.SKY, SectionPos.of(x, sectionY, z), null);
		}
	}

	/** Replaces the column's stored light with empty layers before relighting. */
	private static void clearColumn(LevelLightEngine engine, int x, int z) {
		LayerLightEventListener block = engine.getLayerListener(LightLayer.BLOCK);
		LayerLightEventListener sky = engine.getLayerListener(LightLayer.SKY);
		for (int sectionY = engine.getMinLightSection(); sectionY < engine.getMaxLightSection(); sectionY++) {
			SectionPos section = SectionPos.of(x, sectionY, z);
			if (block.getDataLayerData(section) != null) {
				// Only sections that hold data are replaced. Sections without data keep having
				// none.
				engine.queueSectionData(LightLayer.BLOCK, section, new DataLayer());
			}
			if (sky.getDataLayerData(section) != null) {
				engine.queueSectionData(LightLayer.SKY, section, new DataLayer());
			}
		}
	}

	/** Whether the engine holds any light data for the column. */
	private static boolean hasLight(LevelLightEngine engine, long column) {
		LayerLightEventListener block = engine.getLayerListener(LightLayer.BLOCK);
		LayerLightEventListener sky = engine.getLayerListener(LightLayer.SKY);
		int x = ChunkPos.getX(column);
		int z = ChunkPos.getZ(column);
		for (int sectionY = engine.getMinLightSection(); sectionY < engine.getMaxLightSection(); sectionY++) {
			SectionPos section = SectionPos.of(x, sectionY, z);
			if (block.getDataLayerData(section) != null || sky.getDataLayerData(section) != null) {
				return true;
			}
		}
		return false;
	}

	/** Checks the border cells of this column that could receive light from a lit horizontal neighbour. */
	private static void pullFromNeighbour(LevelLightEngine engine, ChunkSkyLightSources sources, int x, int z, Direction side) {
		LayerLightEventListener block = engine.getLayerListener(LightLayer.BLOCK);
		LayerLightEventListener sky = engine.getLayerListener(LightLayer.SKY);
		int nx = x + side.getStepX();
		int nz = z + side.getStepZ();
		BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos across = new BlockPos.MutableBlockPos();
		int checks = 0;
		// The first and last light sections are skipped.
		for (int sectionY = engine.getMinLightSection() + 1; sectionY < engine.getMaxLightSection() - 1; sectionY++) {
			SectionPos neighbourSection = SectionPos.of(nx, sectionY, nz);
			DataLayer blockData = block.getDataLayerData(neighbourSection);
			DataLayer skyData = sky.getDataLayerData(neighbourSection);
			boolean blockLight = blockData != null && !blockData.isEmpty();
			// A missing sky layer does not skip the section; its sky is then read cell by cell
			// through getLightValue.
			if (!blockLight && skyData != null && skyData.isEmpty()) {
				continue; // the neighbour section holds no light to pull
			}
			int baseY = SectionPos.sectionToBlockCoord(sectionY);
			for (int along = 0; along < 16; along++) {
				// lx and lz give this column's border cell, and ox and oz the neighbour's cell
				// facing it. Example: for EAST, lx is 15 and ox is 0.
				int lx = side.getAxis() == Direction.Axis.X ? side == Direction.EAST ? 15 : 0 : along;
				int lz = side.getAxis() == Direction.Axis.Z ? side == Direction.SOUTH ? 15 : 0 : along;
				int ox = side.getAxis() == Direction.Axis.X ? side == Direction.EAST ? 0 : 15 : along;
				int oz = side.getAxis() == Direction.Axis.Z ? side == Direction.SOUTH ? 0 : 15 : along;
				// sky is only pulled below this column's lowest sky source
				int lowestSource = sources.getLowestSourceY(lx, lz);
				for (int ly = 0; ly < 16; ly++) {
					int y = baseY + ly;
					// only neighbour levels above 1 can raise this cell
					int neighbourBlock = blockLight ? blockData.get(ox, ly, oz) : 0;
					// A neighbour level of 1 spreads as 0, so only levels above 1 can raise this
					// cell.
					boolean pull = neighbourBlock > 1;
					if (!pull && y < lowestSource) {
						int neighbourSky = skyData != null ? skyData.get(ox, ly, oz)
								: sky.getLightValue(across.set(nx << 4 | ox, y, nz << 4 | oz));
						pull = neighbourSky > 1;
					}
					if (pull) {
						engine.checkBlock(cell.set(x << 4 | lx, y, z << 4 | lz));
						checks++;
					}
				}
			}
		}
		DebugStats.add("world.lightBorderChecks", checks);
	}

	/**
	 * Rechecks the neighbour's border cells facing a relit column, so light that came from the old
	 * column's light is recomputed.
	 */
	private static void recheckNeighbourBorder(LevelLightEngine engine, int nx, int nz, Direction face) {
		LayerLightEventListener block = engine.getLayerListener(LightLayer.BLOCK);
		LayerLightEventListener sky = engine.getLayerListener(LightLayer.SKY);
		BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
		for (int sectionY = engine.getMinLightSection() + 1; sectionY < engine.getMaxLightSection() - 1; sectionY++) {
			SectionPos section = SectionPos.of(nx, sectionY, nz);
			DataLayer blockData = block.getDataLayerData(section);
			DataLayer skyData = sky.getDataLayerData(section);
			// With no block light and uniform or missing sky, no border cell can hold light that
			// came from across the border.
			if ((blockData == null || blockData.isEmpty()) && (skyData == null || skyData.isDefinitelyHomogenous())) {
				continue; // no block light and uniform sky: nothing to recheck
			}
			int baseY = SectionPos.sectionToBlockCoord(sectionY);
			for (int along = 0; along < 16; along++) {
				int lx = face.getAxis() == Direction.Axis.X ? face == Direction.EAST ? 15 : 0 : along;
				int lz = face.getAxis() == Direction.Axis.Z ? face == Direction.SOUTH ? 15 : 0 : along;
				for (int ly = 0; ly < 16; ly++) {
					int blockLevel = blockData == null ? 0 : blockData.get(lx, ly, lz);
					// cells with block light or partial sky light may have been lit from across the border
					int skyLevel = skyData == null ? 15 : skyData.get(lx, ly, lz);
					boolean repair = blockLevel > 0 || skyLevel > 0 && skyLevel < 15;
					if (repair) {
						engine.checkBlock(cell.set(nx << 4 | lx, baseY + ly, nz << 4 | lz));
					}
				}
			}
		}
	}
}
