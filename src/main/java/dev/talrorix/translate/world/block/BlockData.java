package dev.talrorix.translate.world.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.nbt.NbtUtils;

/**
 * The Bedrock block palette, joined to the Java block states.
 *
 * <p>Entries are addressed by palette index and can be looked up by
 * {@linkplain StateStrings#bedrockKey canonical state string} or by name.
 */
public final class BlockData {
    /**
     * Volatile so a thread that reads a non-null instance without the lock also sees the fully
     * built object.
     */
    private static volatile BlockData instance;

    /** Number of palette entries. */
    public final int size;
    public final String[] names;
    public final NbtMap[] states;

    /** Network runtime ID per palette index. */
    public final int[] networkIds;
    /** Name-order hash for each Bedrock palette index. */
    public final long[] nameOrder;

    /** Palette index -> resolved Java state. Never {@code null}. */
    public final BlockState[] java;

    /** Block tag per palette index. */
    public final BlockTag[] tags;

    /** Whether each palette index belongs to a data-driven block. */
    public final boolean[] dataDriven;

    // Block names are interned once while loading.
    public final Object2IntMap<String> indexByKey;
    public final Map<String, int[]> indicesByName;

    /** Java states that are already waterlogged. */
    public final Set<BlockState> preWaterlogged;

    /** Plant state -> potted state. */
    public final Map<BlockState, BlockState> potted;
    /** {@code trait -> stateName -> propertyName -> propertyValue(s)}. */
    public final Map<String, Map<String, Map<String, List<String>>>> traits;

    /** Java state id (global block-state palette) -> Bedrock palette index. */
    public final int[] bedrockByJavaId;

    public final int airIndex;
    public final int infoUpdateIndex;

    public final int unmappedCount;

    private BlockData(int size, String[] names, NbtMap[] states, int[] networkIds, long[] nameOrder,
                      BlockState[] java, BlockTag[] tags, boolean[] dataDriven, Object2IntMap<String> indexByKey,
                      Map<String, int[]> indicesByName,
                      Set<BlockState> preWaterlogged, Map<BlockState, BlockState> potted,
                      Map<String, Map<String, Map<String, List<String>>>> traits,
                      int[] bedrockByJavaId, int unmappedCount) {
        this.size = size;
        this.names = names;
        this.states = states;
        this.networkIds = networkIds;
        this.nameOrder = nameOrder;
        this.java = java;
        this.tags = tags;
        this.dataDriven = dataDriven;
        this.indexByKey = indexByKey;
        this.indicesByName = indicesByName;
        this.preWaterlogged = preWaterlogged;
        this.potted = potted;
        this.traits = traits;
        this.bedrockByJavaId = bedrockByJavaId;
        // The map's default return value is -1, so both indices are -1 when the palette has no
        // entry under that exact key.
        this.airIndex = indexByKey.getInt("minecraft:air");
        this.infoUpdateIndex = indexByKey.getInt("minecraft:info_update");
        this.unmappedCount = unmappedCount;
    }

    /**
     * Loads once, on first use. If loading fails, the IOException is rethrown unchecked and
     * instance stays null, so a later call tries again.
     */
    public static BlockData get() {
        BlockData d = instance;
        if (d == null) {
            synchronized (BlockData.class) {
                d = instance;
                if (d == null) {
                    try {
                        d = load();
                    } catch (IOException e) {
                        throw new IllegalStateException("Talrorix block data failed to load", e);
                    }
                    instance = d;
                }
            }
        }
        return d;
    }

    public static boolean isLoaded() {
        return instance != null;
    }

    /** Palette index for a canonical state value, or {@code -1}. */
    public int indexOf(String name, NbtMap states) {
        return indexByKey.getOrDefault(StateStrings.bedrockKey(name, states), -1);
    }

    /** {@code state} plus a Java waterlogged flip where it has one, else {@code null}. */
    public BlockState waterlogged(BlockState state) {
        // Checked first, so states listed as already waterlogged come back unchanged even when
        // they have no WATERLOGGED property.
        if (preWaterlogged.contains(state)) return state;
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            return state.setValue(BlockStateProperties.WATERLOGGED, true);
        }
        return null;
    }

    private static BlockData load() throws IOException {
        long t0 = System.nanoTime();

        // 1) The palette itself: names, states, runtime IDs and order hashes.
        List<NbtMap> list;
        try (var in = DataLoader.resource("world/block_palette.26_60.nbt");
             var nbt = NbtUtils.createGZIPReader(in)) {
            // The root tag must be a compound holding a "blocks" list; palette index i is position
            // i in that list.
            list = ((NbtMap) nbt.readTag()).getList("blocks", NbtType.COMPOUND);
        }
        int size = list.size();
        String[] names = new String[size];
        NbtMap[] states = new NbtMap[size];
        int[] networkIds = new int[size];
        long[] nameOrder = new long[size];
        Object2IntMap<String> byKey = new Object2IntOpenHashMap<>(size * 2);
        // Lets getInt report a missing key as -1; the mapping pass, the fallback lookup and the
        // constructor all rely on this.
        byKey.defaultReturnValue(-1);
        // Indices are appended in increasing i, so each name's list, and the int[] built from it,
        // is ascending.
        Map<String, List<Integer>> byName = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            NbtMap e = list.get(i);
            // Interned once here so every palette entry with the same name shares one String.
            String name = StateStrings.namespaced(e.getString("name")).intern();
            NbtMap e_states = e.getCompound("states", NbtMap.EMPTY);
            names[i] = name;
            states[i] = e_states;
            networkIds[i] = e.getInt("network_id");
            nameOrder[i] = BlockHashes.nameOrder(name);
            // If two entries produce the same key, the later index replaces the earlier one.
            byKey.put(StateStrings.bedrockKey(name, e_states), i);
            byName.computeIfAbsent(name, k -> new ArrayList<>()).add(i);
        }
        Map<String, int[]> indicesByName = new HashMap<>(byName.size() * 2);
        byName.forEach((k, v) -> indicesByName.put(k, v.stream().mapToInt(Integer::intValue).toArray()));

        // 2) Bedrock -> Java mappings. Entries left unmapped take a fallback below.
        BlockState[] java = new BlockState[size];
        // Many mapping lines share the same Java state string, so parse each string only once.
        Map<String, BlockState> parsed = new HashMap<>(20_000);
        try (Reader r = new InputStreamReader(new GZIPInputStream(DataLoader.resource("world/blockstate_mappings.json.gz")),
                StandardCharsets.UTF_8);
             JsonReader json = new JsonReader(r)) {
            json.beginObject();
            while (json.hasNext()) {
                // Canonicalized so the file's key spelling matches the keys built from the
                // palette.
                String bKey = StateStrings.canonicalize(json.nextName());
                String jKey = json.nextString();
                int idx = byKey.getInt(bKey);
                if (idx < 0) {
                    continue; // Not in the palette.
                }
                // HashMap.computeIfAbsent stores nothing when the parser returns null, so an
                // unknown string is parsed again (and warned about again) each time it appears.
                BlockState state = parsed.computeIfAbsent(jKey, StateStrings::parseJava);
                if (state == null) {
                    Talrorix.LOG.warn("Unknown Java block state in mappings: {}", jKey);
                    continue;
                }
                // A later line for the same palette index overwrites an earlier one.
                java[idx] = state;
            }
            json.endObject();
        }
        // Unmapped entries take info_update's Java state, or coarse dirt if that has none.
        int infoUpdate = byKey.getInt("minecraft:info_update");
        // Picked only after the mapping pass. If info_update is itself unmapped, its own slot also
        // gets coarse dirt and is counted as unmapped.
        BlockState fallback = infoUpdate >= 0 && java[infoUpdate] != null
                ? java[infoUpdate] : Blocks.COARSE_DIRT.defaultBlockState();
        int unmapped = 0;
        for (int i = 0; i < size; i++) {
            if (java[i] == null) {
                unmapped++;
                java[i] = fallback;
            }
        }

        // 3) Block tags, assigned to every state of each listed block.
        BlockTag[] tags = new BlockTag[size];
        // Blocks not listed keep NONE. A block listed under several tags ends up with the tag
        // processed last.
        Arrays.fill(tags, BlockTag.NONE);
        {
            JsonObject tagJson = readJson("world/block_tags.json").getAsJsonObject();
            for (var t : tagJson.entrySet()) {
                BlockTag tag = BlockTag.byName(t.getKey());
                for (JsonElement name : t.getValue().getAsJsonArray()) {
                    List<Integer> idxs = byName.get(StateStrings.namespaced(name.getAsString()));
                    if (idxs != null) for (int idx : idxs) tags[idx] = tag;
                }
            }
        }

        // 4) Data-driven blocks: every state of each listed block is flagged.
        boolean[] dataDriven = new boolean[size];
        try (var in = DataLoader.resource("world/data_driven_blocks.26_60.nbt");
             var nbt = NbtUtils.createGZIPReader(in)) {
            NbtMap root = (NbtMap) nbt.readTag();
            for (String name : root.keySet()) {
                List<Integer> idxs = byName.get(StateStrings.namespaced(name));
                if (idxs != null) for (int idx : idxs) dataDriven[idx] = true;
            }
        }

        // 5) Java-side tables: pre-waterlogged states, and plant -> potted state.
        Set<BlockState> preWaterlogged = new HashSet<>();
        for (JsonElement e : readJson("world/pre_waterlogged_blockstates.json").getAsJsonArray()) {
            // Shares the parse cache with the mappings; strings that fail to parse are skipped
            // without a warning.
            BlockState state = parsed.computeIfAbsent(e.getAsString(), StateStrings::parseJava);
            if (state != null) preWaterlogged.add(state);
        }
        Map<BlockState, BlockState> potted = new HashMap<>();
        for (var pot : readJson("world/potted_blockstates.json").getAsJsonObject().entrySet()) {
            // Keys and values are Java blockstate strings.
            BlockState plant = parsed.computeIfAbsent(pot.getKey(), StateStrings::parseJava);
            BlockState potState = parsed.computeIfAbsent(pot.getValue().getAsString(), StateStrings::parseJava);
            // A pair is dropped if either side fails to parse.
            if (plant == null || potState == null) continue;
            potted.put(plant, potState);
        }

        // 6) Block traits: trait -> state name -> property name -> values.
        Map<String, Map<String, Map<String, List<String>>>> traits = new HashMap<>();
        for (var trait : readJson("world/block_traits.json").getAsJsonObject().entrySet()) {
            Map<String, Map<String, List<String>>> form = new HashMap<>();
            for (var stateEntry : trait.getValue().getAsJsonObject().entrySet()) {
                // Keeps the property order from the file.
                Map<String, List<String>> map = new LinkedHashMap<>();
                for (var prop : stateEntry.getValue().getAsJsonObject().entrySet()) {
                    List<String> vals = new ArrayList<>();
                    for (JsonElement v : prop.getValue().getAsJsonArray()) vals.add(v.getAsString());
                    map.put(prop.getKey(), vals);
                }
                form.put(stateEntry.getKey(), map);
            }
            traits.put(trait.getKey(), form);
        }

        int[] bedrockByJavaId = loadJavaToBedrock(byKey, java);

        BlockData d = new BlockData(size, names, states, networkIds, nameOrder, java, tags, dataDriven,
                byKey, indicesByName,
                preWaterlogged, potted, traits, bedrockByJavaId, unmapped);
        Talrorix.LOG.debug("Talrorix block data: {} Bedrock states ({} unmapped), {} Java states in {} ms",
                size, unmapped, bedrockByJavaId.length, (System.nanoTime() - t0) / 1_000_000);
        return d;
    }

    /** Java-block-state to Bedrock-palette-index, via the shipped Java-to-Bedrock table. */
    private static int[] loadJavaToBedrock(Object2IntMap<String> bedrockByKey, BlockState[] java)
            throws IOException {
        int n = Block.BLOCK_STATE_REGISTRY.size();
        int[] table = new int[n];
        // -1 marks a Java state with no Bedrock palette index.
        Arrays.fill(table, -1);

        List<NbtMap> mappings;
        try (var in = DataLoader.resource("world/java_to_bedrock_blocks.nbt");
             var nbt = NbtUtils.createGZIPReader(in)) {
            mappings = ((NbtMap) nbt.readTag()).getList("bedrock_mappings", NbtType.COMPOUND);
        }
        // Entries are matched by position only when the table covers exactly the client's block
        // states.
        if (mappings.size() == n) {
            // Positional: entry i describes Java state id i. A missing Bedrock identifier falls
            // back to the Java block's registry name.
            for (int id = 0; id < n; id++) {
                NbtMap entry = mappings.get(id);
                String bedrockName = entry.getString("bedrock_identifier", null);
                if (bedrockName == null) {
                    BlockState s = Block.BLOCK_STATE_REGISTRY.byId(id);
                    // An id the registry cannot resolve stays -1 here, but the inverse pass may
                    // still fill it.
                    if (s == null) continue;
                    bedrockName = BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
                }
                table[id] = bedrockByKey.getOrDefault(
                        StateStrings.bedrockKey(bedrockName, entry.getCompound("state", NbtMap.EMPTY)),
                        -1);
            }
        } else {
            // The sizes differ, so positional entries cannot be trusted; use only the inverse table.
            Talrorix.LOG.warn("Java-to-Bedrock block table has {} entries but the client has {} block states; using the inverse table only",
                    mappings.size(), n);
        }

        // Fill what is still missing from the Bedrock-to-Java table.
        for (int i = 0; i < java.length; i++) {
            // The loop runs from low to high index and only fills empty slots. So when several
            // palette entries resolve to the same Java state, the lowest index wins. This includes
            // unmapped entries that carry the fallback state. Slots filled by the positional pass
            // are never overwritten.
            int id = net.minecraft.world.level.block.Block.getId(java[i]);
            // The range check keeps any id outside the table from being written.
            if (id >= 0 && id < n && table[id] < 0) table[id] = i;
        }
        return table;
    }

    /**
     * Reads the whole resource as plain UTF-8 JSON, not gzip, unlike the other resources.
     */
    private static JsonElement readJson(String resource) throws IOException {
        try (Reader r = new InputStreamReader(DataLoader.resource(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }
}
