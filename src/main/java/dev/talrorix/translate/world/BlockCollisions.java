package dev.talrorix.translate.world;

import dev.talrorix.bridge.ClientPayloads;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Client holder for the server's block collision shapes. The server ships each referenced shape
 * once, then a position to shape-id column per touched chunk.
 *
 * <p>State is scoped to the tracked level and cleared by {@link #reset}.
 */
public final class BlockCollisions {
  /**
   * Replaced whole by each shapes payload. Stored columns hold ids into this table.
   */
  private static Int2ObjectMap<VoxelShape> shapes = new Int2ObjectOpenHashMap<>();
  /** Packed chunk to (packed block position to shape id). */
  private static final Long2ObjectOpenHashMap<Long2IntOpenHashMap> COLUMNS =
      new Long2ObjectOpenHashMap<>();
  /** The level these columns describe; a different level clears them. */
  private static Object trackedLevel;
  /**
   * Bumped by reset. sync compares it with appliedGeneration and clears the store on the next
   * touch.
   */
  private static volatile int generation;
  private static int appliedGeneration;

  private BlockCollisions() {
  }

  static void register() {
    ClientPayloads.register(BlockShapesPayload.class, p -> onShapes(p, currentLevel()));
    ClientPayloads.register(BlockCollisionPayload.class, p -> onColumn(p, currentLevel()));
  }

  /** The shape at a block of the current level, or {@code null} when none arrived. */
  public static VoxelShape shapeAt(int x, int y, int z) {
    return COLUMNS.isEmpty() ? null : shapeAt(currentLevel(), x, y, z);
  }

  /** The shape at a block, or {@code null} when none arrived or {@code level} isn't tracked. */
  static VoxelShape shapeAt(Object level, int x, int y, int z) {
    sync(null);
    if (COLUMNS.isEmpty() || level != trackedLevel) {
      return null;
    }
    // The shift floors negatives, so x = -1 falls in chunk -1.
    Long2IntOpenHashMap column = COLUMNS.get(ChunkPos.pack(x >> 4, z >> 4));
    if (column == null) {
      return null;
    }
    int id = column.get(BlockPos.asLong(x, y, z));
    // Positions without a value return the column default of -1, which means no shape.
    return id < 0 ? null : shapes.get(id);
  }

  /** Whether no column data exists. */
  public static boolean isEmpty() {
    return COLUMNS.isEmpty();
  }

  /** Drops the stored column of a chunk. */
  public static void forget(int chunkX, int chunkZ) {
    if (!COLUMNS.isEmpty()) {
      COLUMNS.remove(ChunkPos.pack(chunkX, chunkZ));
    }
  }

  /**
   * Forgets everything. Bumping the generation makes the next touch clear the store even when the
   * level object stays the same.
   */
  static void reset() {
    generation++;
    net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
    // With no client instance, the store is cleared immediately.
    if (minecraft == null) {
      sync(null);
    } else {
      // Clear on the client thread, after work already queued there.
      minecraft.execute(() -> sync(null));
    }
  }

  /** Whether a level is tracked or any column data is stored. */
  static boolean tracking() {
    return trackedLevel != null || !COLUMNS.isEmpty();
  }

  static void onShapes(BlockShapesPayload payload, Object level) {
    sync(level);
    // Columns survive unless resetPositions, so old ids must keep meaning the same shapes.
    shapes = new Int2ObjectOpenHashMap<>(payload.shapes());
    if (payload.resetPositions()) {
      COLUMNS.clear();
    }
  }

  static void onColumn(BlockCollisionPayload payload, Object level) {
    sync(level);
    long key = ChunkPos.pack(payload.chunkX(), payload.chunkZ());
    Long2IntOpenHashMap column = COLUMNS.get(key);
    if (payload.full()) {
      // A full update with no positions just drops the chunk.
      if (payload.positions().length == 0) {
        COLUMNS.remove(key);
        return;
      }
      COLUMNS.remove(key);
      column = null;
    }
    for (int i = 0; i < payload.positions().length; i++) {
      int id = payload.shapeIds()[i];
      if (id < 0) {
        // A removal never creates a column.
        if (column != null) {
          column.remove(payload.positions()[i]);
        }
      } else {
        if (column == null) {
          column = new Long2IntOpenHashMap();
          column.defaultReturnValue(-1);
          COLUMNS.put(key, column);
        }
        column.put(payload.positions()[i], id);
      }
    }
    // Empty columns are dropped so isEmpty and tracking report only real data.
    if (column != null && column.isEmpty()) {
      COLUMNS.remove(key);
    }
  }

  /** Clears on a reset or a level swap, then tracks the given level. */
  private static void sync(Object level) {
    // A pending reset is handled first, so a reset followed by a level swap clears both times.
    if (appliedGeneration != generation) {
      appliedGeneration = generation;
      COLUMNS.clear();
      shapes = new Int2ObjectOpenHashMap<>();
      trackedLevel = null;
    }
    // A null level leaves the tracked level as it is, which is what readers pass.
    if (level != null && level != trackedLevel) {
      trackedLevel = level;
      COLUMNS.clear();
    }
  }

  private static Object currentLevel() {
    net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
    return minecraft == null ? null : minecraft.level;
  }
}
