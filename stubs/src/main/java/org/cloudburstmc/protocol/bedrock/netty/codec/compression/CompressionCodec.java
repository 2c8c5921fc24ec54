// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.compression;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import org.cloudburstmc.protocol.bedrock.codec.PacketSerializeException;
import org.cloudburstmc.protocol.bedrock.data.CompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;

/**
 * Compresses outgoing batches and decompresses incoming ones. When {@code prefixed}, the compressed form starts
 * with the algorithm id (0 zlib, 1 snappy, 0xff none).
 */
public class CompressionCodec extends MessageToMessageCodec<BedrockBatchWrapper, BedrockBatchWrapper> {
    private final CompressionStrategy strategy;
    private final boolean prefixed;

    public CompressionCodec(CompressionStrategy strategy, boolean prefixed) {
        this.strategy = strategy;
        this.prefixed = prefixed;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, BedrockBatchWrapper msg, List<Object> out) throws Exception {
        if (msg.getCompressed() == null) {
            BatchCompression compression = strategy.getCompression(msg);
            ByteBuf body = compression.encode(ctx, msg.getUncompressed());
            if (prefixed) {
                ByteBuf framed = ctx.alloc().buffer(body.readableBytes() + 1);
                framed.writeByte(idOf(compression.getAlgorithm())).writeBytes(body);
                body.release();
                body = framed;
            }
            msg.setCompressed(body);
        }
        out.add(msg.retain());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, BedrockBatchWrapper msg, List<Object> out) throws Exception {
        ByteBuf in = msg.getCompressed().duplicate();
        BatchCompression compression;
        if (prefixed) {
            int id = in.readUnsignedByte();
            compression = strategy.getCompression(switch (id) {
                case 0x00 -> PacketCompressionAlgorithm.ZLIB;
                case 0x01 -> PacketCompressionAlgorithm.SNAPPY;
                case 0xff -> PacketCompressionAlgorithm.NONE;
                default -> throw new PacketSerializeException("Unknown compression algorithm id " + id);
            });
        } else {
            compression = strategy.getDefaultCompression();
        }
        msg.setUncompressed(compression.decode(ctx, in));
        out.add(msg.retain());
    }

    private static int idOf(CompressionAlgorithm algorithm) {
        if (algorithm == PacketCompressionAlgorithm.ZLIB) {
            return 0x00;
        }
        return algorithm == PacketCompressionAlgorithm.SNAPPY ? 0x01 : 0xff;
    }
}
