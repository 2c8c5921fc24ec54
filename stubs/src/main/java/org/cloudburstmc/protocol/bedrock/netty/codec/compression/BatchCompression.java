// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.compression;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.cloudburstmc.protocol.bedrock.data.CompressionAlgorithm;

/** One compression algorithm: turns a batch's bytes into their compressed form and back (new buffers). */
public interface BatchCompression {
    ByteBuf encode(ChannelHandlerContext ctx, ByteBuf msg) throws Exception;

    ByteBuf decode(ChannelHandlerContext ctx, ByteBuf msg) throws Exception;

    CompressionAlgorithm getAlgorithm();
}
