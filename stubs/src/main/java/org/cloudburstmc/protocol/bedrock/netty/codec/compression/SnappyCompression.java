// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.compression;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.cloudburstmc.protocol.bedrock.data.CompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.cloudburstmc.protocol.common.util.VarInts;

/**
 * Raw Snappy blocks. Writing emits literal runs only (valid Snappy, no back-references); reading handles
 * literals and all copy forms.
 */
public class SnappyCompression implements BatchCompression {
    private static final int MAX_DECOMPRESSED_BYTES = 12 * 1024 * 1024;

    @Override
    public ByteBuf encode(ChannelHandlerContext ctx, ByteBuf msg) {
        ByteBuf out = ctx.alloc().heapBuffer(msg.readableBytes() + 16);
        VarInts.writeUnsignedInt(out, msg.readableBytes());
        int index = msg.readerIndex();
        int end = msg.writerIndex();
        while (index < end) {
            int run = Math.min(end - index, 65536);
            if (run <= 60) {
                out.writeByte((run - 1) << 2);
            } else if (run <= 256) {
                out.writeByte(60 << 2).writeByte(run - 1);
            } else {
                out.writeByte(61 << 2).writeShortLE(run - 1);
            }
            out.writeBytes(msg, index, run);
            index += run;
        }
        return out;
    }

    @Override
    public ByteBuf decode(ChannelHandlerContext ctx, ByteBuf msg) {
        int length = VarInts.readUnsignedInt(msg);
        if (length < 0 || length > MAX_DECOMPRESSED_BYTES) {
            throw new IllegalArgumentException("Bad Snappy length " + length);
        }
        ByteBuf out = ctx.alloc().heapBuffer(length);
        try {
            while (msg.isReadable()) {
                int tag = msg.readUnsignedByte();
                int offset;
                int copy;
                switch (tag & 3) {
                    case 0 -> {
                        int run = tag >>> 2;
                        if (run >= 60) {
                            int bytes = run - 59;
                            run = 0;
                            for (int i = 0; i < bytes; i++) {
                                run |= msg.readUnsignedByte() << (8 * i);
                            }
                        }
                        out.writeBytes(msg, run + 1);
                        continue;
                    }
                    case 1 -> {
                        copy = ((tag >>> 2) & 7) + 4;
                        offset = ((tag >>> 5) << 8) | msg.readUnsignedByte();
                    }
                    case 2 -> {
                        copy = (tag >>> 2) + 1;
                        offset = msg.readUnsignedShortLE();
                    }
                    default -> {
                        copy = (tag >>> 2) + 1;
                        offset = msg.readIntLE();
                    }
                }
                if (offset <= 0 || offset > out.writerIndex()) {
                    throw new IllegalArgumentException("Bad Snappy copy offset " + offset);
                }
                for (int i = 0; i < copy; i++) {
                    out.writeByte(out.getByte(out.writerIndex() - offset));
                }
            }
            if (out.readableBytes() != length) {
                throw new IllegalArgumentException("Snappy block is " + out.readableBytes() + " bytes, expected " + length);
            }
            return out;
        } catch (RuntimeException e) {
            out.release();
            throw e;
        }
    }

    @Override
    public CompressionAlgorithm getAlgorithm() {
        return PacketCompressionAlgorithm.SNAPPY;
    }
}
