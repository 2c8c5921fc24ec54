// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec;

import io.netty.buffer.ByteBuf;

/** For packets whose layout this replacement does not implement: both directions fail with a PacketSerializeException. */
public final class UnsupportedPacketSerializer<T> implements BedrockPacketSerializer<T> {
    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, T packet) {
        throw new PacketSerializeException("Encoding " + packet.getClass().getSimpleName() + " is not supported");
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, T packet) {
        throw new PacketSerializeException("Decoding " + packet.getClass().getSimpleName() + " is not supported");
    }
}
