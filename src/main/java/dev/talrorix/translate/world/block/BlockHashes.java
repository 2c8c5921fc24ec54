package dev.talrorix.translate.world.block;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.cloudburstmc.nbt.NBTOutputStream;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.nbt.NbtUtils;

/**
 * Derives Bedrock network block IDs and name-order hashes.
 */
public final class BlockHashes {
    /**
     * These are the standard FNV offset basis and prime for the 64-bit and 32-bit variants.
     */
    private static final long FNV1_64_INIT = 0xcbf29ce484222325L;
    private static final long FNV1_64_PRIME = 0x100000001b3L;

    private static final int FNV1_32_INIT = 0x811c9dc5;
    private static final int FNV1_32_PRIME = 0x01000193;

    private BlockHashes() {
    }

    /** FNV-1a 32 of the little-endian NBT of name and sorted states; {@code -2} for the unknown block. */
    public static int networkId(String name, NbtMap states) {
        // The unknown block gets -2 without being hashed.
        if (name.equals("minecraft:unknown")) {
            return -2;
        }
        // Sort the state keys before serializing.
        NbtMapBuilder sorted = NbtMap.builder();
        // Keys are copied in natural String order, so the same states inserted in any order
        // serialize to the same bytes and hash.
        for (var entry : new TreeMap<>(states).entrySet()) sorted.put(entry.getKey(), entry.getValue());
        NbtMap compound = NbtMap.builder().putString("name", name)
                .putCompound("states", sorted.build()).build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        // Serialized as little-endian NBT; a different byte order gives a different hash.
        try (NBTOutputStream out = NbtUtils.createWriterLE(bytes)) {
            out.writeTag(compound);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fnv1a32(bytes.toByteArray());
    }

    /** @return FNV-1 64 of the namespaced name. */
    public static long nameOrder(String name) {
        return fnv1_64(name.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the 64-bit FNV-1 hash (multiply, then XOR) used for block-name order. */
    public static long fnv1_64(byte[] data) {
        long hash = FNV1_64_INIT;
        for (byte b : data) {
            // FNV-1 multiplies before the XOR, the reverse of fnv1a32. Long overflow wraps modulo
            // 2^64, as the hash expects.
            hash *= FNV1_64_PRIME;
            // The mask reads each byte as unsigned. For example, byte -23 becomes 233; without the
            // mask, sign extension would set the high 56 bits.
            hash ^= b & 0xffL;
        }
        return hash;
    }

    /** @return the 32-bit FNV-1a hash (XOR, then multiply). */
    public static int fnv1a32(byte[] data) {
        int hash = FNV1_32_INIT;
        for (byte b : data) {
            // Same unsigned masking; int overflow wraps modulo 2^32.
            hash ^= b & 0xff;
            hash *= FNV1_32_PRIME;
        }
        return hash;
    }
}
