// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;

/** RakNet game frames: a 0xFE id byte, then one compressed batch. */
@ChannelHandler.Sharable
public class FrameIdCodec extends MessageToMessageCodec<ByteBuf, BedrockBatchWrapper> {
    /**
     * The frame id is fixed at 0xFE here, while the library's codec takes its frame id as a
     * constructor argument.
     */
    public static final int FRAME_ID = 0xfe;

    @Override
    protected void encode(ChannelHandlerContext ctx, BedrockBatchWrapper msg, List<Object> out) {
        ByteBuf compressed = msg.getCompressed();
        out.add(ctx.alloc().buffer(compressed.readableBytes() + 1).writeByte(FRAME_ID).writeBytes(compressed, compressed.readerIndex(), compressed.readableBytes()));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
        if (!msg.isReadable()) {
            return;
        }
        int id = msg.readUnsignedByte();
        if (id != FRAME_ID) {
            throw new CorruptedFrameException("Expected a game frame (0xfe), got 0x" + Integer.toHexString(id));
        }
        out.add(BedrockBatchWrapper.newInstance(msg.readRetainedSlice(msg.readableBytes()), null));
    }
}
