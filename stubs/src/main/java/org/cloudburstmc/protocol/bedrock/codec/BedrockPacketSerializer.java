// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec;

import io.netty.buffer.ByteBuf;

public interface BedrockPacketSerializer<T> {
    void serialize(ByteBuf buffer, BedrockCodecHelper helper, T packet);

    void deserialize(ByteBuf buffer, BedrockCodecHelper helper, T packet);
}
