package dev.talrorix.translate.world.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.cloudburstmc.nbt.NBTInputStream;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtUtils;

/**
 * The pre-1.13 numeric block id and metadata tables: a name to numeric id map,
 * plus an id/meta to 1.12.0 state compound table.
 *
 * <p>Each {@code (id, meta)} compound is first brought up to date by
 * {@link BlockStateUpgrader} and then resolved against the block palette.
 *
 * <p>Loaded lazily on first use.
 */
public final class LegacyBlocks {
    private static volatile LegacyBlocks instance;

    /** Namespaced name to numeric id. */
    private final Object2IntMap<String> idByName;
    /** {@code (id << 6) | meta} to 1.26.60 global id, metas 0..63 only. */
    private final Int2IntMap globalByLegacy;

    private LegacyBlocks(Object2IntMap<String> idByName, Int2IntMap globalByLegacy) {
        this.idByName = idByName;
        this.globalByLegacy = globalByLegacy;
    }

    /**
     * Loads only once, like BlockStateUpgrader.get. The first call also loads BlockData and the
     * upgrade schemas.
     */
    public static LegacyBlocks get() {
        LegacyBlocks legacy = instance;
        if (legacy == null) {
            synchronized (LegacyBlocks.class) {
                legacy = instance;
                if (legacy == null) {
                    legacy = load(BlockData.get());
                    instance = legacy;
                }
            }
        }
        return legacy;
    }

    /**
     * The 1.26.60 global id for a legacy {@code id:meta} pair. Only the low six
     * bits of the metadata are used; a pair without an entry falls back to meta 0.
     *
     * @return the global id, or -1 when neither the pair nor meta 0 has a state
     */
    public int global(int id, int meta) {
        // For id 17 and meta 2 the key is 17 << 6 | 2 = 1090. Meta 66 masks to 2, so metas above
        // 63 share keys with lower ones.
        int global = globalByLegacy.get((id << 6) | (meta & 0x3F));
        // The fallback covers any miss, so an unknown meta resolves to the meta 0 state.
        return global >= 0 ? global : globalByLegacy.get(id << 6);
    }

    /** The numeric id behind a namespaced name, or -1. */
    public int id(String name) {
        return idByName.getInt(StateStrings.namespaced(name).toLowerCase(Locale.ROOT));
    }

    public int size() {
        return globalByLegacy.size();
    }

    private static LegacyBlocks load(BlockData data) {
        Object2IntMap<String> ids = new Object2IntOpenHashMap<>();
        ids.defaultReturnValue(-1);
        Int2IntMap globals = new Int2IntOpenHashMap();
        globals.defaultReturnValue(-1);

        long start = System.nanoTime();
        try (Reader reader = new InputStreamReader(
                new GZIPInputStream(DataLoader.resource("world/block_legacy_id_map.json.gz")), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                ids.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsInt());
            }

            // Layout: unsigned varint block count, then per block an unsigned varint
            // name length, the UTF-8 name, an unsigned varint meta count and per meta
            // an unsigned varint meta followed by a little-endian compound tag.
            byte[] bytes;
            try (InputStream in = new GZIPInputStream(
                    DataLoader.resource("world/block_id_meta_to_1_12_0_nbt.bin.gz"))) {
                // The whole file is read into memory so that one DataInputStream can walk it.
                bytes = in.readAllBytes();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            BlockStateUpgrader upgrader = BlockStateUpgrader.get();

            int blocks = unsignedVarInt(in);
            int missing = 0;
            for (int i = 0; i < blocks; i++) {
                byte[] nameBytes = new byte[unsignedVarInt(in)];
                in.readFully(nameBytes);
                int id = ids.getInt(new String(nameBytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT));

                int metas = unsignedVarInt(in);
                for (int m = 0; m < metas; m++) {
                    int meta = unsignedVarInt(in);
                    NbtMap tag;
                    // The wrapper keeps the shared stream open when each per-compound reader is
                    // closed.
                    try (NBTInputStream nbt = NbtUtils.createReaderLE(new NonClosing(in))) {
                        tag = (NbtMap) nbt.readTag();
                    }
                    // The compound has already been read, so skipping an unknown name leaves the
                    // stream aligned for the next entry.
                    if (id < 0) {
                        continue;
                    }
                    tag = upgrader.upgrade(tag);
                    int global = data.indexOf(
                            StateStrings.namespaced(tag.getString("name", "minecraft:air")),
                            tag.getCompound("states", NbtMap.EMPTY));
                    if (global < 0) {
                        missing++;
                        continue;
                    }
                    // A repeated key keeps the last state read.
                    globals.put((id << 6) | (meta & 0x3F), global);
                }
            }
            Talrorix.LOG.debug("Legacy block table: {} id/meta pairs ({} without a 1.26.60 state) in {} ms",
                    globals.size(), missing, (System.nanoTime() - start) / 1_000_000);
        } catch (IOException | RuntimeException ex) {
            // Entries read before the failure stay in both tables, so they can be partly filled.
            // Anything not reached returns -1.
            Talrorix.LOG.error("Legacy block tables failed to load; pre-1.13 block ids show as air", ex);
        }

        return new LegacyBlocks(ids, globals);
    }

    /** Unsigned LEB128 varint (7 bits per byte, least significant first, at most five bytes). */
    private static int unsignedVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // The bytes 0xAC 0x02 give 0x2C | 2 << 7 = 300. Reading stops after five bytes even if the
        // last has its high bit set, and bits past 31 are lost. Running past the end throws
        // EOFException.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }

    /** Lets one NBT stream parse successive compounds from the same bytes. */
    private static final class NonClosing extends FilterInputStream {
        NonClosing(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
