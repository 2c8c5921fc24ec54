// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.biome;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BiomeManager {
    private BiomeManager() {
    }

    /** The first eight bytes (little-endian) of the SHA-256 of the seed, as sent to clients. */
    public static long obfuscateSeed(long seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(8).putLong(seed).array());
            long out = 0;
            for (int i = 7; i >= 0; i--) out = out << 8 | hash[i] & 0xFF;
            return out;
        } catch (NoSuchAlgorithmException e) {
            return seed;
        }
    }
}
