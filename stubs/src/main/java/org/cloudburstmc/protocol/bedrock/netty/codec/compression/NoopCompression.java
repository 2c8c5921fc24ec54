// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.compression;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.cloudburstmc.protocol.bedrock.data.CompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;

public class NoopCompression implements BatchCompression {
    @Override
    public ByteBuf encode(ChannelHandlerContext ctx, ByteBuf msg) {
        return msg.retainedSlice();
    }

    @Override
    public ByteBuf decode(ChannelHandlerContext ctx, ByteBuf msg) {
        return msg.retainedSlice();
    }

    @Override
    public CompressionAlgorithm getAlgorithm() {
        return PacketCompressionAlgorithm.NONE;
    }
}
