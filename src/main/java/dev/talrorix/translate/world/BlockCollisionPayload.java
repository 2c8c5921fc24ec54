package dev.talrorix.translate.world;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Collision shape ids for block positions of one chunk; a negative id removes the position. When
 * {@code full}, the chunk's previous columns are replaced.
 */
public record BlockCollisionPayload(int chunkX, int chunkZ, boolean full, long[] positions,
    int[] shapeIds) implements TalrorixPayload {
  /**
   * positions[i] pairs with shapeIds[i], so shapeIds must be at least as long as positions.
   */
  public static final CustomPacketPayload.Type<BlockCollisionPayload> TYPE =
      TalrorixPayload.type("block_collision");

  @Override
  public CustomPacketPayload.Type<BlockCollisionPayload> type() {
    return TYPE;
  }
}
