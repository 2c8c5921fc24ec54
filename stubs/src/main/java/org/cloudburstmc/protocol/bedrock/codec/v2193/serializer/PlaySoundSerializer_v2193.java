// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v2193.serializer;

import io.netty.buffer.ByteBuf;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketSerializer;
import org.cloudburstmc.protocol.bedrock.packet.PlaySoundPacket;

/**
 * Sound name, optional position (3 floats LE), volume and pitch (float LE), optional server handle (long LE),
 * loop count (int LE), optional playback position and start delay (float LE), bypass-range flag.
 */
public class PlaySoundSerializer_v2193 implements BedrockPacketSerializer<PlaySoundPacket> {
    public static final PlaySoundSerializer_v2193 INSTANCE = new PlaySoundSerializer_v2193();

    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, PlaySoundPacket packet) {
        helper.writeString(buffer, packet.getSound());
        helper.writeOptionalNull(buffer, packet.getPosition(), helper::writeVector3f);
        buffer.writeFloatLE(packet.getVolume());
        buffer.writeFloatLE(packet.getPitch());
        helper.writeOptionalNull(buffer, packet.getServerSoundHandle(), ByteBuf::writeLongLE);
        buffer.writeIntLE(packet.getLoopCount());
        helper.writeOptionalNull(buffer, packet.getPlaybackPositionSeconds(), ByteBuf::writeFloatLE);
        helper.writeOptionalNull(buffer, packet.getStartDelaySeconds(), ByteBuf::writeFloatLE);
        buffer.writeBoolean(packet.isBypassListenerRangeCheck());
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, PlaySoundPacket packet) {
        packet.setSound(helper.readString(buffer));
        packet.setPosition(helper.readOptional(buffer, null, (buf, h) -> h.readVector3f(buf)));
        packet.setVolume(buffer.readFloatLE());
        packet.setPitch(buffer.readFloatLE());
        packet.setServerSoundHandle(helper.readOptional(buffer, null, (buf, h) -> buf.readLongLE()));
        packet.setLoopCount(buffer.readIntLE());
        packet.setPlaybackPositionSeconds(helper.readOptional(buffer, null, (buf, h) -> buf.readFloatLE()));
        packet.setStartDelaySeconds(helper.readOptional(buffer, null, (buf, h) -> buf.readFloatLE()));
        packet.setBypassListenerRangeCheck(buffer.readBoolean());
    }
}
