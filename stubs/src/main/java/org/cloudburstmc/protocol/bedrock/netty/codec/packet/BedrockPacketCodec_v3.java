// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketDefinition;
import org.cloudburstmc.protocol.bedrock.codec.PacketSerializeException;
import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;
import org.cloudburstmc.protocol.bedrock.netty.BedrockPacketWrapper;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.common.util.VarInts;

/**
 * Splits an uncompressed batch into packets (each a var-int length, then a var-int header of id | sender
 * sub-client << 10 | target sub-client << 12, then the body) and decodes them; encodes each outgoing packet as
 * a batch of its own. A packet that fails to decode is reported as an exception and the rest of the batch goes on.
 */
public class BedrockPacketCodec_v3 extends MessageToMessageCodec<BedrockBatchWrapper, BedrockPacketWrapper> {
    private volatile BedrockCodec codec;
    private volatile BedrockCodecHelper helper;

    public void setCodec(BedrockCodec codec, BedrockCodecHelper helper) {
        this.codec = codec;
        this.helper = helper;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, BedrockPacketWrapper msg, List<Object> out) {
        BedrockCodec current = codec;
        if (current == null) {
            throw new PacketSerializeException("No codec is set on this channel yet");
        }
        BedrockPacketDefinition<?> definition = current.getPacketDefinition(msg.getPacket().getClass());
        if (definition == null) {
            throw new PacketSerializeException(msg.getPacket().getClass().getSimpleName() + " is not in " + current);
        }
        ByteBuf packet = ctx.alloc().buffer();
        ByteBuf batch = null;
        try {
            VarInts.writeUnsignedInt(packet, definition.getId() | (msg.getSenderSubClientId() & 3) << 10
                    | (msg.getTargetSubClientId() & 3) << 12);
            current.tryEncode(helper, packet, msg.getPacket());
            batch = ctx.alloc().buffer(packet.readableBytes() + 5);
            VarInts.writeUnsignedInt(batch, packet.readableBytes());
            batch.writeBytes(packet);
            out.add(BedrockBatchWrapper.newInstance(null, batch));
            batch = null;
        } finally {
            packet.release();
            if (batch != null) {
                batch.release();
            }
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, BedrockBatchWrapper msg, List<Object> out) {
        BedrockCodec current = codec;
        if (current == null) {
            throw new PacketSerializeException("No codec is set on this channel yet");
        }
        ByteBuf batch = msg.getUncompressed().duplicate();
        while (batch.isReadable()) {
            int length = VarInts.readUnsignedInt(batch);
            if (length < 0 || length > batch.readableBytes()) {
                throw new PacketSerializeException("Packet length " + length + " exceeds the batch");
            }
            ByteBuf body = batch.readSlice(length);
            int header = VarInts.readUnsignedInt(body);
            int id = header & 0x3ff;
            try {
                BedrockPacket packet = (BedrockPacket) current.tryDecode(helper, body, id);
                out.add(BedrockPacketWrapper.create(id, header >>> 10 & 3, header >>> 12 & 3, packet, null));
            } catch (PacketSerializeException e) {
                ctx.fireExceptionCaught(e);
            }
        }
    }
}
