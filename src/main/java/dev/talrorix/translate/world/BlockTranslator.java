package dev.talrorix.translate.world;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.world.block.BlockMappings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.nbt.NbtMap;

/**
 * The public face of the world pipeline's translation tables, for other parts of the translation
 * layer that need to convert between the two sides' block identities without reaching into
 * {@link WorldState} internals.
 */
public final class BlockTranslator {
  private BlockTranslator() {
  }

  /** Converts a Bedrock block runtime id to its Java {@link BlockState}, or air without mappings. */
  public static BlockState toJava(TalrorixSession session, int bedrockRuntimeId) {
    BlockMappings mappings = WorldState.mappings(session);
    // Callers can't tell air from missing mappings.
    return mappings == null ? Blocks.AIR.defaultBlockState() : mappings.java(bedrockRuntimeId);
  }

  /** Converts a Java {@link BlockState} to its Bedrock runtime id, or 0 without mappings. */
  public static int toBedrock(TalrorixSession session, BlockState state) {
    BlockMappings mappings = WorldState.mappings(session);
    return mappings == null ? 0 : mappings.runtimeIdForJava(state);
  }

  /** The Bedrock block entity NBT stored at an absolute Java position. */
  public static NbtMap blockEntity(TalrorixSession session, BlockPos pos) {
    return session.state(WorldState.class).blockEntity(pos.getX(), pos.getY(), pos.getZ());
  }

  /**
   * The Bedrock runtime id of the block at an absolute Java position, or -1 when that spot's chunk
   * isn't loaded.
   */
  public static int bedrockAt(TalrorixSession session, BlockPos pos) {
    WorldState world = session.state(WorldState.class);
    // Chunk coordinates come from the block position shifted by 4, which floors negatives.
    if (!world.isLoaded(pos.getX() >> 4, pos.getZ() >> 4)) {
      return -1;
    }
    // Layer 0. The overload below reads other layers.
    return world.bedrockBlockAt(pos.getX(), pos.getY(), pos.getZ(), 0);
  }

  /** Whether the world state knows the block at this position. */
  public static boolean isKnown(TalrorixSession session, BlockPos pos) {
    return session.state(WorldState.class).isKnown(pos.getX(), pos.getY(), pos.getZ());
  }

  /** The given layer of the block at an absolute Java position, or -1 when not loaded. */
  public static int bedrockAt(TalrorixSession session, BlockPos pos, int layer) {
    WorldState world = session.state(WorldState.class);
    if (!world.isLoaded(pos.getX() >> 4, pos.getZ() >> 4)) {
      return -1;
    }
    return world.bedrockBlockAt(pos.getX(), pos.getY(), pos.getZ(), layer);
  }

  /** The Bedrock name behind a runtime id. */
  public static String bedrockName(TalrorixSession session, int bedrockRuntimeId) {
    BlockMappings mappings = WorldState.mappings(session);
    // A placeholder name when mappings aren't available yet.
    return mappings == null ? "minecraft:unknown" : mappings.name(bedrockRuntimeId);
  }

  /** The Bedrock NBT states behind a runtime id. */
  public static NbtMap bedrockStates(TalrorixSession session, int bedrockRuntimeId) {
    BlockMappings mappings = WorldState.mappings(session);
    return mappings == null ? NbtMap.EMPTY : mappings.states(bedrockRuntimeId);
  }

  public static int bedrockAir(TalrorixSession session) {
    BlockMappings mappings = WorldState.mappings(session);
    // Without mappings this is 0, the same value toBedrock returns.
    return mappings == null ? 0 : mappings.airRuntimeId;
  }
}
