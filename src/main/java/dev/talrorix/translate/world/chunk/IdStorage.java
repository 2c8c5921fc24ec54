/*
 * Holds one 16×16×16 section of integer ids as a palette plus a bit-packed array of palette
 * indices, or as a single value when every cell has the same id. Storages are created compact
 * through of or single. After that, set widens the packing on demand through add and grow, so bits
 * only ever increases. Reads decode a cell with the same word/shift arithmetic that writes use.
 * Because bit widths are powers of two, each long holds a whole number of entries and none
 * straddles two longs.
 */
package dev.talrorix.translate.world.chunk;

import java.util.Arrays;

/**
 * A 3D block storage in Bedrock's layout — Y in the LOW bits:
 * {@code index = (x << 8) | (z << 4) | y}.
 */
public final class IdStorage {

    public static final int SIZE = 16 * 16 * 16;

    private int[] palette;
    /**
     * Count of live palette entries. The palette array can be longer, so loops stop here and not
     * at palette.length.
     */
    private int paletteSize;
    /** 0 = single-value: {@code palette[0]} fills the whole section and {@code data} is null. */
    private int bits;
    /**
     * Packed palette indices, 64 / bits per long, with the lower cell index in the lower bits.
     * Null only while bits is 0.
     */
    private long[] data;

    private IdStorage(int[] palette, int paletteSize, int bits, long[] data) {
        this.palette = palette;
        this.paletteSize = paletteSize;
        this.bits = bits;
        this.data = data;
    }

    public static IdStorage single(int id) {
        return new IdStorage(new int[] {id}, 1, 0, null);
    }

    /** Builds from a 4096-cell layer-0 already indexed by {@code bedrockPalette}: dedups it to minimum bits. */
    public static IdStorage of(int[] bedrockPalette, int bedrockPaletteSize, int[] indices) {
        // Zero or one Bedrock entry needs no packing; an empty palette falls back to id 0.
        if (bedrockPaletteSize <= 1) {
            return single(bedrockPaletteSize == 0 ? 0 : bedrockPalette[0]);
        }
        var palette = new int[bedrockPaletteSize];
        var remap = new int[bedrockPaletteSize];
        int size = 0;
        // Collapses duplicate ids in the Bedrock palette, and remap[i] is the compacted slot for
        // Bedrock slot i. For example, palette {5, 7, 5} gives compacted {5, 7} and remap {0, 1,
        // 0}.
        for (int i = 0; i < bedrockPaletteSize; i++) {
            int id = bedrockPalette[i];
            int found = -1;
            for (int j = 0; j < size; j++) {
                if (palette[j] == id) {
                    found = j;
                    break;
                }
            }
            if (found < 0) {
                found = size;
                palette[size++] = id;
            }
            remap[i] = found;
        }
        // Duplicates can reduce several entries to one id, which again needs no data.
        if (size == 1) return single(palette[0]);
        int bits = bitsFor(size);
        long[] data = new long[longs(bits)];
        int perLong = 64 / bits;
        for (int i = 0; i < SIZE; i++) {
            int raw = indices[i];
            // An index outside the Bedrock palette is stored as compacted slot 0, the first
            // Bedrock id.
            int idx = raw < 0 || raw >= bedrockPaletteSize ? 0 : remap[raw];
            data[i / perLong] |= (long) idx << ((i % perLong) * bits);
        }
        return new IdStorage(Arrays.copyOf(palette, Math.max(size, 2)), size, bits, data);
    }

    public int get(int index) {
        if (bits == 0) return palette[0];
        int perLong = 64 / bits;
        int value = (int) ((data[index / perLong] >>> ((index % perLong) * bits)) & ((1L << bits) - 1));
        return palette[value];
    }

    public int get(int x, int y, int z) {
        // Example: x=1, z=2, y=3 gives 256 + 32 + 3 = 291.
        return get((x << 8) | (z << 4) | y);
    }

    public int set(int index, int id) {
        // The id is added before the single-value check. Adding a second id to a single-value
        // storage switches it to 1-bit packing with every cell pointing at the old value, so the
        // write below proceeds. Only setting the existing single id returns early.
        int paletteIndex = indexOf(id);
        if (paletteIndex < 0) paletteIndex = add(id);
        if (bits == 0) return palette[0];
        int perLong = 64 / bits;
        int word = index / perLong;
        int shift = (index % perLong) * bits;
        long mask = ((1L << bits) - 1) << shift;
        // The id previously in the cell is read before the overwrite and returned.
        int previous = palette[(int) ((data[word] & mask) >>> shift)];
        data[word] = (data[word] & ~mask) | ((long) paletteIndex << shift);
        return previous;
    }

    public boolean isSingle() {
        return bits == 0;
    }

    public int paletteSize() {
        return paletteSize;
    }

    /** A palette entry by its storage index — what {@link #paletteIndex} returns, not a block id. */
    public int paletteEntry(int i) {
        return palette[i];
    }

    /** Whether every cell holds {@code id}. */
    public boolean isAll(int id) {
        if (bits == 0) return palette[0] == id;
        for (int i = 0; i < paletteSize; i++) {
            // An entry other than id only matters if some cell still uses it, since set can leave
            // unused entries in the palette. Each such check scans all 4096 cells.
            if (palette[i] != id && contains(i)) return false;
        }
        return true;
    }

    /** The palette index at a cell index, for reading two layers in step. */
    public int paletteIndex(int index) {
        if (bits == 0) return 0;
        int perLong = 64 / bits;
        return (int) ((data[index / perLong] >>> ((index % perLong) * bits)) & ((1L << bits) - 1));
    }

    public IdStorage copy() {
        return new IdStorage(palette.clone(), paletteSize, bits, data == null ? null : data.clone());
    }

    private boolean contains(int paletteIndex) {
        for (int i = 0; i < SIZE; i++) {
            if (paletteIndex(i) == paletteIndex) return true;
        }
        return false;
    }

    private int indexOf(int id) {
        for (int i = 0; i < paletteSize; i++) {
            if (palette[i] == id) return i;
        }
        return -1;
    }

    private int add(int id) {
        if (bits == 0) {
            palette = new int[] {palette[0], id};
            paletteSize = 2;
            bits = 1;
            data = new long[longs(bits)];
            return 1;
        }
        int capacity = 1 << bits;
        // When the palette already fills every index the width can express, widen first. For
        // example, 2 entries at 1 bit become 3 entries at 2 bits.
        if (paletteSize >= capacity) {
            grow(bitsFor(paletteSize + 1));
        }
        // The palette array grows separately from the bit width because its length need not match
        // capacity.
        if (paletteSize >= palette.length) {
            palette = Arrays.copyOf(palette, palette.length * 2);
        }
        palette[paletteSize] = id;
        return paletteSize++;
    }

    private void grow(int newBits) {
        int oldPerLong = 64 / bits;
        int newPerLong = 64 / newBits;
        long oldMask = (1L << bits) - 1;
        var newData = new long[longs(newBits)];
        // Repacks each cell into the new width. data and bits are replaced only after every cell
        // is copied, because the loop reads the old layout.
        for (int i = 0; i < SIZE; i++) {
            long value = (data[i / oldPerLong] >>> ((i % oldPerLong) * bits)) & oldMask;
            newData[i / newPerLong] |= value << ((i % newPerLong) * newBits);
        }
        data = newData;
        bits = newBits;
    }

    /** The smallest power-of-two bit width that holds {@code paletteSize} indices. */
    private static int bitsFor(int paletteSize) {
        // Bits for the largest index paletteSize - 1, rounded up to a power of two so 64 divides
        // evenly: size 5 needs 3 bits and gets 4.
        int needed = 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1));
        int bits = 1;
        while (bits < needed) bits <<= 1;
        return bits;
    }

    private static int longs(int bits) {
        int perLong = 64 / bits;
        // Longs for 4096 cells, rounding up. With power-of-two widths this is exact; for example,
        // 4 bits gives 16 per long and 256 longs.
        return (SIZE + perLong - 1) / perLong;
    }
}
