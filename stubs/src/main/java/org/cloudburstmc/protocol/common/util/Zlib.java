// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.common.util;

import io.netty.buffer.ByteBuf;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import io.netty.buffer.Unpooled;

public final class Zlib {
    public static final Zlib DEFAULT = new Zlib(false);
    public static final Zlib RAW = new Zlib(true);

    private static final int CHUNK = 8192;

    private final boolean raw;

    private Zlib(boolean raw) {
        this.raw = raw;
    }

    public boolean isRaw() {
        return raw;
    }

    public ByteBuf inflate(ByteBuf buffer, int maxSize) throws DataFormatException {
        byte[] input = new byte[buffer.readableBytes()];
        buffer.readBytes(input);
        Inflater inflater = new Inflater(raw);
        try {
            inflater.setInput(input);
            ByteBuf out = Unpooled.buffer(Math.max(64, input.length * 2));
            byte[] chunk = new byte[CHUNK];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) break;
                    continue;
                }
                if (maxSize > 0 && out.writerIndex() + n > maxSize) {
                    out.release();
                    throw new DataFormatException("Inflated data exceeds maximum size " + maxSize);
                }
                out.writeBytes(chunk, 0, n);
            }
            return out;
        } finally {
            inflater.end();
        }
    }

    public void deflate(ByteBuf uncompressed, ByteBuf compressed, int level) throws DataFormatException {
        byte[] input = new byte[uncompressed.readableBytes()];
        uncompressed.readBytes(input);
        Deflater deflater = new Deflater(level, raw);
        try {
            deflater.setInput(input);
            deflater.finish();
            byte[] chunk = new byte[CHUNK];
            while (!deflater.finished()) {
                int n = deflater.deflate(chunk);
                compressed.writeBytes(chunk, 0, n);
            }
        } finally {
            deflater.end();
        }
    }
}
