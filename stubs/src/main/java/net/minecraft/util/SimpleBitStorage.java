// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.util;

/** Fixed-width values packed into longs, no value spanning two longs. */
public class SimpleBitStorage {
    private final int bits;
    private final int perLong;
    private final long mask;
    private final long[] data;

    public SimpleBitStorage(int bits, int size) {
        this.bits = bits;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        this.data = new long[(size + perLong - 1) / perLong];
    }

    /**
     * Unchecked here: oversized values are masked; Minecraft rejects out-of-range indexes and
     * values.
     */
    public void set(int index, int value) {
        int cell = index / perLong;
        int shift = (index - cell * perLong) * bits;
        data[cell] = data[cell] & ~(mask << shift) | (value & mask) << shift;
    }

    public long[] getRaw() {
        return data;
    }
}
