// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Follows an entity, by network id, at a height offset. */
public class EntityPositionSource implements PositionSource {
    public static final StreamCodec<FriendlyByteBuf, EntityPositionSource> STREAM_CODEC = StreamCodec.of(
            (buf, source) -> {
                buf.writeVarInt(source.entityId);
                buf.writeFloat(source.yOffset);
            },
            buf -> new EntityPositionSource(buf.readVarInt(), buf.readFloat()));

    private final int entityId;
    private final float yOffset;

    private EntityPositionSource(int entityId, float yOffset) {
        this.entityId = entityId;
        this.yOffset = yOffset;
    }
}
