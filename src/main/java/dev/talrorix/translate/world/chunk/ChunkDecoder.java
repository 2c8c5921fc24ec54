package dev.talrorix.translate.world.chunk;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.world.block.BlockMappings;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtUtils;

/**
 * Decoder for Bedrock chunk data: {@code LevelChunk} payloads and
 * {@code SubChunk} payloads. Results are plain values of sections of runtime
 * ids, biome cells and block entity NBT.
 */
public final class ChunkDecoder {

	/** A decoded LevelChunk payload. */
	public record DecodedChunk(
			BedrockSection[] sections, int[][] biomes, List<NbtMap> blockEntities, boolean truncated) {}

	/** A decoded sub-chunk payload; the section is all air on malformed payloads. */
	public record DecodedSubChunk(BedrockSection section, int sectionY, List<NbtMap> blockEntities,
			boolean truncated) {}

	private ChunkDecoder() {}

	/**
	 * Decode a LevelChunk payload. {@code truncated} marks payloads that ended
	 * early or were malformed; everything read before that point is kept.
	 */
	public static DecodedChunk decodeLevelChunk(byte[] data, int subChunkCount,
			int sectionCount, int minSectionY, BlockMappings mappings) {
		ByteBuf buf = Unpooled.wrappedBuffer(data);
		var sections = new BedrockSection[sectionCount];
		int[][] biomes = new int[sectionCount][];
		var blockEntities = new ArrayList<NbtMap>();
		boolean trunc = false;
		// One 4096-entry index buffer is shared by every block and biome storage of this payload.
		int[] scratch = new int[IdStorage.SIZE];
		try {
			for (int i = 0; i < subChunkCount; i++) {
				int[] subY = {Integer.MIN_VALUE};
				var section = readSubChunk(buf, mappings, scratch, subY);
				// Only version 9 sets an explicit y. Without it, or when it falls out of range,
				// the loop position is used. For example, y=-4 with minSectionY=-4 gives index 0.
				int index = subY[0] != Integer.MIN_VALUE && subY[0] - minSectionY >= 0
						&& subY[0] - minSectionY < sectionCount ? subY[0] - minSectionY : i;
				// Sub-chunks beyond sectionCount are dropped.
				if (index < sectionCount) {
					sections[index] = section;
				}
			}
			int[] last = null;
			// One biome storage is read for every section, not for every sub-chunk. last supplies
			// the storage that the 0x7F marker repeats.
			for (int y = 0; y < sectionCount; y++) {
				last = biomes[y] = readBiomes(buf, last, scratch);
			}
			// Border blocks, skipped.
			int borderBlocks = buf.readUnsignedByte();
			buf.skipBytes(borderBlocks);
			readBlockEntities(buf, blockEntities);
		} catch (IndexOutOfBoundsException e) {
			trunc = true;
		} catch (RuntimeException e) {
			trunc = true;
			Talrorix.LOG.debug("Malformed Bedrock chunk payload", e);
			DebugStats.inc("world.malformedChunks");
		}
		return new DecodedChunk(sections, biomes, blockEntities, trunc);
	}

	/** Decode a sub-chunk payload, including block entities. */
	public static DecodedSubChunk decodeSubChunk(byte[] data, BlockMappings mappings) {
		ByteBuf buf = Unpooled.wrappedBuffer(data);
		var blockEntities = new ArrayList<NbtMap>();
		BedrockSection section = null;
		int[] sectionY = {Integer.MIN_VALUE};
		boolean trunc = false;
		try {
			section = readSubChunk(buf, mappings, new int[IdStorage.SIZE], sectionY);
			readBlockEntities(buf, blockEntities);
		} catch (IndexOutOfBoundsException e) {
			trunc = true;
		} catch (RuntimeException e) {
			trunc = true;
			Talrorix.LOG.debug("Malformed Bedrock sub-chunk payload", e);
			DebugStats.inc("world.malformedChunks");
		}
		// section is null only when readSubChunk threw, and then a single-air section takes its
		// place.
		if (section == null) {
			section = BedrockSection.air(mappings.airRuntimeId);
		}
		return new DecodedSubChunk(section, sectionY[0], blockEntities, trunc);
	}

	/**
	 * Read one sub-chunk of any supported format version, updates the sub-chunk
	 * vertical index when present.
	 */
	static BedrockSection readSubChunk(ByteBuf buf, BlockMappings mappings, int[] scratch, int[] sectionY) {
		int version = buf.readUnsignedByte();
		switch (version) {
			case 1 ->
				{
					// Single storage without a layer count.
					return new BedrockSection(new IdStorage[] {readStorage(buf, mappings, scratch)});
				}
			case 8, 9 ->
				{
					int layers = buf.readUnsignedByte();
					if (version == 9) {
						// This is a signed byte, so section indices below zero are possible.
						sectionY[0] = buf.readByte();
					}
					var storages = new IdStorage[Math.max(1, layers)];
					// A layer count of zero still yields one air terrain layer.
					if (layers == 0) {
						storages[0] = IdStorage.single(mappings.airRuntimeId);
					}
					for (int i = 0; i < layers; i++) {
						storages[i] = readStorage(buf, mappings, scratch);
					}
					return new BedrockSection(storages);
				}
			case 0, 2, 3, 4, 5, 6, 7 -> { // Legacy block id and data arrays
				return readLegacy(buf, mappings);
			}
			default -> {
			}
		}
		throw new IllegalStateException("unknown sub-chunk version " + version);
	}

	/** The block id array (a byte per block) and data array (a nibble per block) of a legacy sub-chunk. */
	private static BedrockSection readLegacy(ByteBuf buf, BlockMappings mappings) {
		var ids = new byte[IdStorage.SIZE];
		var data = new byte[2048];
		buf.readBytes(ids);
		buf.readBytes(data);
		DebugStats.inc("world.legacySubChunks");
		int air = mappings.airRuntimeId;
		var palette = new int[4096];
		int[] map = new int[IdStorage.SIZE];
		var index = new Int2IntOpenHashMap();
		index.defaultReturnValue(-1);
		int size = 0;
		for (int i = 0; i < IdStorage.SIZE; i++) {
			int id = ids[i] & 0xff;
			// Even indices take the low nibble and odd indices the high one. For example, i=5
			// reads data[2] >> 4.
			int meta = (data[i >> 1] >> ((i & 1) << 2)) & 0xf;
			// id << 4 | meta is unique for each pair. For example, id 1 with meta 2 gives 18.
			int welded = (id << 4) | meta;
			int p = index.get(welded);
			if (p < 0) {
				// Id 0 maps to air without a lookup. An unknown pair also falls back to air.
				int runtime = id == 0 ? air : mappings.legacyRuntimeId(id, meta);
				if (runtime == Integer.MIN_VALUE) {
					runtime = air;
					DebugStats.inc("world.unknownLegacyBlocks");
				}
				p = size;
				palette[size++] = runtime;
				index.put(welded, p);
			}
			map[i] = p;
		}
		return new BedrockSection(new IdStorage[] {IdStorage.of(palette, size, map)});
	}

	/** Read one modern block storage into runtime ids. */
	private static IdStorage readStorage(ByteBuf buf, BlockMappings mappings, int[] scratch) {
		int header = buf.readUnsignedByte();
		// The width sits in the upper seven bits and the low bit selects runtime ids over NBT
		// states. For example, header 0x09 gives 4 bits with runtime ids.
		int bits = header >> 1;
		boolean runtime = (header & 1) != 0;
		if (bits == 127) {
			// The copy-previous marker is only accepted for biome storages.
			throw new IllegalStateException("copy-previous marker in a block storage");
		}
		readIndices(buf, bits, scratch);
		// Width 0 means no index words and exactly one palette entry, with no size on the wire.
		int paletteSize = bits == 0 ? 1 : readVarInt(buf);
		if (paletteSize < 0 || paletteSize > 4096) {
			throw new IllegalStateException("bad palette size " + paletteSize);
		}
		// At least one slot is allocated, so palette[0] exists even for a size of 0.
		var palette = new int[Math.max(1, paletteSize)];
		for (int i = 0; i < paletteSize; i++) {
			if (runtime) {
				palette[i] = readVarInt(buf); // Plain runtime ids
			} else {
				NbtMap state = readNetworkNbt(buf);
				int r = mappings.runtimeId(state);
				// States with no known mapping become info_update.
				palette[i] = r == Integer.MIN_VALUE
						? mappings.runtimeId("minecraft:info_update", NbtMap.EMPTY) : r;
				DebugStats.inc("world.persistentPaletteEntries");
			}
		}
		if (bits == 0) {
			return IdStorage.single(palette[0]);
		}
		return IdStorage.of(palette, paletteSize, scratch); // Reused across storages
	}

	/**
	 * Read a biome storage into a 4x4x4 grid holding the most common biome of
	 * each 4x4x4 block cell; {@code 0x7F} repeats the previous storage.
	 */
	private static int[] readBiomes(ByteBuf buf, int[] previous, int[] scratch) {
		int header = buf.readUnsignedByte();
		int bits = header >> 1;
		if (bits == 127) {
			if (previous == null) {
				throw new IllegalStateException("first biome storage points to the previous one");
			}
			return previous;
		}
		readIndices(buf, bits, scratch);
		int paletteSize = bits == 0 ? 1 : readVarInt(buf);
		if (paletteSize < 0 || paletteSize > 4096) {
			throw new IllegalStateException("bad biome palette size " + paletteSize);
		}
		var palette = new int[Math.max(1, paletteSize)];
		for (int i = 0; i < paletteSize; i++) {
			palette[i] = readVarInt(buf);
		}
		var out = new int[64]; // 4x4x4 sample grid [qy<<4|qz<<2|qx]
		// Covers both size 0 and size 1: every cell gets palette[0].
		if (paletteSize <= 1) {
			Arrays.fill(out, palette[0]);
			return out;
		}
		var counts = new int[paletteSize];
		for (int qy = 0; qy < 4; qy++) {
			for (int qz = 0; qz < 4; qz++) {
				for (int qx = 0; qx < 4; qx++) {
					Arrays.fill(counts, 0);
					int best = 0;
					for (int dx = 0; dx < 4; dx++) {
						for (int dz = 0; dz < 4; dz++) {
							// xzy block index of the cell's column. For example, qx=1, dx=2, qz=0,
							// dz=1, qy=2 gives x=6, z=1, y=8, which is 1536 | 16 | 8 = 1560.
							int base = ((qx << 2 | dx) << 8) | ((qz << 2 | dz) << 4) | (qy << 2);
							for (int dy = 0; dy < 4; dy++) {
								int p = scratch[base | dy];
								if (p < 0 || p >= paletteSize) {
									p = 0; // Bound indices outside the palette
								}
								// best starts at 0 and changes only on a strictly higher count, so
								// a tie keeps the entry that reached that count first.
								if (++counts[p] > counts[best]) {
									best = p;
								}
							}
						}
					}
					out[qy << 4 | qz << 2 | qx] = palette[best];
				}
			}
		}
		return out;
	}

	/**
	 * Read the palette indices: a little-endian uint32 array where values never
	 * cross a 32-bit boundary.
	 */
	private static void readIndices(ByteBuf buf, int bits, int[] out) {
		if (bits == 0) {
			java.util.Arrays.fill(out, 0);
			return;
		}
		// Only widths 1 - 6, 8 and 16 are valid.
		if (bits > 16 || bits == 7 || bits > 8 && bits < 16) {
			throw new IllegalStateException("bad palette bit width " + bits);
		}
		// For example, 5 bits pack 6 values per word, which takes 683 words, with only 4 values
		// used in the last one. 16 bits take 2048 words.
		int perWord = 32 / bits;
		int mask = (1 << bits) - 1;
		int words = (IdStorage.SIZE + perWord - 1) / perWord;
		int i = 0;
		for (int w = 0; w < words; w++) {
			int word = buf.readIntLE();
			for (int j = 0; j < perWord && i < IdStorage.SIZE; j++, i++) {
				out[i] = word >>> (j * bits) & mask;
			}
		}
	}

	/** Read zero or more concatenated network NBT block entities to the end. */
	private static void readBlockEntities(ByteBuf buf, List<NbtMap> out) {
		// Reads until the buffer is empty; tags that are not compounds are skipped.
		while (buf.isReadable()) {
			var tag = readNetworkTag(buf);
			if (tag instanceof NbtMap map) {
				out.add(map);
			}
		}
	}

	/** Read one state definition, empty map on non compound tags. */
	private static NbtMap readNetworkNbt(ByteBuf buf) {
		var tag = readNetworkTag(buf);
		return tag instanceof NbtMap map ? map : NbtMap.EMPTY;
	}

	private static Object readNetworkTag(ByteBuf buf) {
		try (var in = NbtUtils.createNetworkReader(new ByteBufInputStream(buf))) {
			return in.readTag();
		} catch (IOException e) {
			// Rethrown as IndexOutOfBoundsException so that callers treat a short NBT read as
			// truncation rather than as malformed data.
			throw new IndexOutOfBoundsException("truncated NBT: " + e.getMessage());
		}
	}

	/** Zigzag-encoded signed varint. */
	static int readVarInt(ByteBuf buf) {
		int u = readUnsignedVarInt(buf);
		// For example, u=3 gives -2 and u=4 gives 2.
		return u >>> 1 ^ -(u & 1);
	}

	static int readUnsignedVarInt(ByteBuf buf) {
		int value = 0;
		int shift = 0;
		int b;
		do {
			b = buf.readByte();
			value |= (b & 0x7f) << shift;
			shift += 7;
		} while ((b & 0x80) != 0 && shift < 35);
		return value;
	}
}
