package dev.talrorix.translate.world;

import dev.talrorix.bridge.TalrorixPayload;

import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block collision shape definitions keyed by a server-side shape id, referenced later by
 * {@link BlockCollisionPayload}. {@code resetPositions} tells the client to drop its stored
 * positions.
 */
public record BlockShapesPayload(Map<Integer, VoxelShape> shapes, boolean resetPositions)
    implements TalrorixPayload {
  /**
   * Ids here are the ones BlockCollisionPayload refers to. The client replaces its whole table
   * with each payload.
   */
  public static final CustomPacketPayload.Type<BlockShapesPayload> TYPE =
      TalrorixPayload.type("block_shapes");

  @Override
  public CustomPacketPayload.Type<BlockShapesPayload> type() {
    return TYPE;
  }
}
