/*
 * Computes a 64-bit XXH64 digest of a byte array in one pass. When the input is long enough, hash
 * feeds 32-byte stripes into four accumulators and then folds them together. It then adds the
 * length and takes the remaining 8-byte, 4-byte and single-byte pieces before a final mixing step.
 * round and merge are the shared mixing steps, and readLong and readInt read little-endian, as the
 * standard algorithm requires.
 */
package dev.talrorix.translate.world.chunk;

/** XXH64 with seed 0, the hash Bedrock uses for chunk cache blob ids. */
public final class XxHash64 {
	private static final long PRIME1 = 0x9E3779B185EBCA87L;
	private static final long PRIME2 = 0xC2B2AE3D27D4EB4FL;
	private static final long PRIME3 = 0x165667B19E3779F9L;
	private static final long PRIME4 = 0x85EBCA77C2B2AE63L;
	private static final long PRIME5 = 0x27D4EB2F165667C5L;

	private XxHash64() {
	}

	public static long hash(byte[] data) {
		int length = data.length;
		int i = 0;
		long h;
		if (length >= 32) {
			// The four lanes start at PRIME1+PRIME2, PRIME2, 0 and -PRIME1, which are the standard
			// starting values for seed 0.
			long v1 = PRIME1 + PRIME2;
			long v2 = PRIME2;
			long v3 = 0;
			long v4 = -PRIME1;
			// A 70-byte input runs two stripes (i = 0 and 32) and leaves i = 64.
			for (; i <= length - 32; i += 32) {
				v1 = round(v1, readLong(data, i));
				v2 = round(v2, readLong(data, i + 8));
				v3 = round(v3, readLong(data, i + 16));
				v4 = round(v4, readLong(data, i + 24));
			}
			h = Long.rotateLeft(v1, 1) + Long.rotateLeft(v2, 7) + Long.rotateLeft(v3, 12) + Long.rotateLeft(v4, 18);
			h = merge(merge(merge(merge(h, v1), v2), v3), v4);
		} else {
			// Inputs shorter than 32 bytes skip the lanes and start from PRIME5.
			h = PRIME5;
		}
		// The total length is mixed in before the tail. For the 70-byte example, no 8-byte piece
		// follows, because 64 is greater than 62.
		h += length;
		for (; i <= length - 8; i += 8) {
			h ^= round(0, readLong(data, i));
			h = Long.rotateLeft(h, 27) * PRIME1 + PRIME4;
		}
		// In the 70-byte example, a 4-byte piece is read at 64, which moves i to 68, and the last
		// two bytes go through the byte loop.
		if (i <= length - 4) {
			h ^= (readInt(data, i) & 0xFFFFFFFFL) * PRIME1;
			h = Long.rotateLeft(h, 23) * PRIME2 + PRIME3;
			i += 4;
		}
		for (; i < length; i++) {
			h ^= (data[i] & 0xFFL) * PRIME5;
			h = Long.rotateLeft(h, 11) * PRIME1;
		}
		// The final shifts and multiplies spread every input bit across the whole result.
		h ^= h >>> 33;
		h *= PRIME2;
		h ^= h >>> 29;
		h *= PRIME3;
		h ^= h >>> 32;
		return h;
	}

	private static long round(long acc, long input) {
		return Long.rotateLeft(acc + input * PRIME2, 31) * PRIME1;
	}

	private static long merge(long h, long v) {
		return (h ^ round(0, v)) * PRIME1 + PRIME4;
	}

	private static long readLong(byte[] b, int i) {
		// The low int is masked so its sign bit does not fill the upper 32 bits.
		return (readInt(b, i) & 0xFFFFFFFFL) | ((long) readInt(b, i + 4) << 32);
	}

	private static int readInt(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
	}
}
