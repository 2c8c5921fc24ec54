// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.compression;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.cloudburstmc.protocol.bedrock.data.CompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.cloudburstmc.protocol.common.util.Zlib;

/** Deflate through java.util.zip: raw (no header or checksum) for {@link Zlib#RAW}, zlib-wrapped otherwise. */
public class ZlibCompression implements BatchCompression {
    private static final int MAX_DECOMPRESSED_BYTES = 12 * 1024 * 1024;
    private final boolean raw;
    private static final int LEVEL = 7;

    public ZlibCompression(Zlib zlib) {
        this.raw = zlib == Zlib.RAW;
    }

    @Override
    public ByteBuf encode(ChannelHandlerContext ctx, ByteBuf msg) {
        Deflater deflater = new Deflater(LEVEL, raw);
        try {
            deflater.setInput(ByteBufUtil.getBytes(msg));
            deflater.finish();
            ByteBuf out = ctx.alloc().heapBuffer(Math.max(64, msg.readableBytes() / 2));
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) {
                out.writeBytes(chunk, 0, deflater.deflate(chunk));
            }
            return out;
        } finally {
            deflater.end();
        }
    }

    @Override
    public ByteBuf decode(ChannelHandlerContext ctx, ByteBuf msg) throws DataFormatException {
        Inflater inflater = new Inflater(raw);
        ByteBuf out = ctx.alloc().heapBuffer(Math.max(64, msg.readableBytes() * 2));
        try {
            inflater.setInput(ByteBufUtil.getBytes(msg));
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Truncated deflate stream");
                }
                if (out.readableBytes() + n > MAX_DECOMPRESSED_BYTES) {
                    throw new DataFormatException("Batch decompresses to more than " + MAX_DECOMPRESSED_BYTES + " bytes");
                }
                out.writeBytes(chunk, 0, n);
            }
            return out;
        } catch (DataFormatException | RuntimeException e) {
            out.release();
            throw e;
        } finally {
            inflater.end();
        }
    }

    @Override
    public CompressionAlgorithm getAlgorithm() {
        return PacketCompressionAlgorithm.ZLIB;
    }
}
