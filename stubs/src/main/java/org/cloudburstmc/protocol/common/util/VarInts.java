// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.common.util;

import io.netty.buffer.ByteBuf;

public final class VarInts {
    private VarInts() {
    }

    public static void writeInt(ByteBuf buffer, int value) {
        writeUnsignedInt(buffer, (value << 1) ^ (value >> 31));
    }

    public static int readInt(ByteBuf buffer) {
        int n = readUnsignedInt(buffer);
        return (n >>> 1) ^ -(n & 1);
    }

    public static void writeUnsignedInt(ByteBuf buffer, long value) {
        writeUnsignedLong(buffer, value & 0xFFFFFFFFL);
    }

    public static int readUnsignedInt(ByteBuf buffer) {
        return (int) decode(buffer, 35);
    }

    public static void writeLong(ByteBuf buffer, long value) {
        writeUnsignedLong(buffer, (value << 1) ^ (value >> 63));
    }

    public static long readLong(ByteBuf buffer) {
        long n = readUnsignedLong(buffer);
        return (n >>> 1) ^ -(n & 1);
    }

    public static void writeUnsignedLong(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    public static long readUnsignedLong(ByteBuf buffer) {
        return decode(buffer, 70);
    }

    private static long decode(ByteBuf buffer, int maxBits) {
        long result = 0;
        for (int shift = 0; shift < maxBits; shift += 7) {
            byte b = buffer.readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new ArithmeticException("VarInt was too large");
    }
}
