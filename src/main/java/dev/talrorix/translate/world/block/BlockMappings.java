package dev.talrorix.translate.world.block;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.world.WorldLog;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.bedrock.data.BlockPropertyData;

/**
 * All the block-translation tables for one protocol, built from a {@link BlockData} source plus the
 * server's custom block states. Runtime ids are either the rank of a state in name order (fixed palette)
 * or the state's network id (hashed palette).
 */
public final class BlockMappings {

    /**
     * Shared by every instance. It holds at most 64 distinct ids, so only the first 64 unknown
     * runtime ids are ever logged.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /** The full source table this was built from. */
    public final BlockData data;
    public final boolean hashed;

    private final int total;
    private final String[] names;
    private final NbtMap[] states;
    private final BlockState[] java;
    private final BlockTag[] tags;
    /** global index to runtime id, {@link Integer#MIN_VALUE} for states left out of the palette. */
    private final int[] runtimeByGlobal;
    /** runtime id to global index, used when the palette is a fixed, contiguous id space. */
    private final int[] globalByRuntime;
    /** runtime id to global index, used when the palette is hashed. */
    private final Int2IntMap globalByHash;

    /** The server's custom-block states, at global indices [data.size, data.size + customCount). */
    public final int customCount;
    private final List<CustomBlocks.CustomState> customs;
    /** Per custom state: whether its Java model fits its collision exactly. */
    private final boolean[] exactCollision;
    /** Bedrock {@code name#state-string} to global index, for resolving custom states against chunks. */
    private final Object2IntMap<String> customByKey;
    /** Runtime id of air, or 0 when air is not in the palette. */
    public final int airRuntimeId;

    /**
     * Derived copy: every table is shared with base except the Java states and exact-collision
     * flags, which are copied so base keeps its own values.
     */
    private BlockMappings(BlockMappings base, BlockState[] customJava, boolean[] exactCollision) {
        this.data = base.data;
        this.hashed = base.hashed;
        this.customCount = base.customCount;
        this.customs = base.customs;
        this.total = base.total;
        this.names = base.names;
        this.states = base.states;
        this.java = Arrays.copyOf(base.java, base.total);
        // Custom states occupy the tail slots starting at data.size, so only those are
        // overwritten.
        System.arraycopy(customJava, 0, this.java, data.size, customCount);
        this.exactCollision = exactCollision.clone();
        this.tags = base.tags;
        this.runtimeByGlobal = base.runtimeByGlobal;
        this.globalByRuntime = base.globalByRuntime;
        this.globalByHash = base.globalByHash;
        this.customByKey = base.customByKey;
        this.airRuntimeId = base.airRuntimeId;
    }

    private BlockMappings(BlockData data, boolean hashed, List<CustomBlocks.CustomState> customs,
            java.util.Set<String> registeredDataDriven) {
        this.data = data;
        this.hashed = hashed;
        // Copied so that later changes to the caller's list cannot shift custom global indices.
        this.customs = List.copyOf(customs);
        this.customCount = customs.size();
        this.exactCollision = new boolean[customs.size()];
        int total = data.size + customs.size();
        this.total = total;
        this.names = Arrays.copyOf(data.names, total);
        this.states = Arrays.copyOf(data.states, total);
        this.java = Arrays.copyOf(data.java, total);
        this.tags = Arrays.copyOf(data.tags, total);
        // Copied at the full size so custom states can append their name order and network id
        // after the vanilla ones.
        long[] order = Arrays.copyOf(data.nameOrder, total);
        int[] networkIds = Arrays.copyOf(data.networkIds, total);
        this.customByKey = new Object2IntOpenHashMap<>();
        customByKey.defaultReturnValue(-1);
        for (int i = 0; i < customs.size(); i++) {
            CustomBlocks.CustomState cs = customs.get(i);
            int g = data.size + i;
            names[g] = cs.name();
            states[g] = cs.states();
            java[g] = cs.java();
            tags[g] = BlockTag.NONE;
            order[g] = cs.nameOrder();
            networkIds[g] = cs.networkId();
            // If two custom states share a key, the later one replaces the earlier.
            customByKey.put(StateStrings.bedrockKey(cs.name(), cs.states()), g);
        }

        // rank the included global ids by name order
        int count = 0;
        int[] ranked = new int[total];
        for (int g = 0; g < total; g++) {
            // data-driven vanilla states only count when the server registered them
            if (g < data.size && data.dataDriven[g] && !registeredDataDriven.contains(data.names[g])) continue;
            ranked[count++] = g;
        }
        int[] sortedGlobals = Arrays.copyOf(ranked, count);
        // Unsigned compare, so an order value with the top bit set sorts after every positive one.
        // The merge sort is stable, so equal orders keep their global-index order.
        IntArrays.mergeSort(sortedGlobals, (a, b) -> Long.compareUnsigned(order[a], order[b]));
        this.runtimeByGlobal = new int[total];
        Arrays.fill(runtimeByGlobal, Integer.MIN_VALUE);

        // hashed palettes use the network id (a colliding id is bumped by one); otherwise the rank
        if (hashed) {
            this.globalByRuntime = null;
            this.globalByHash = new Int2IntOpenHashMap(count * 2);
            globalByHash.defaultReturnValue(-1);
            for (int g : sortedGlobals) {
                int id = networkIds[g];
                // The bump is applied once, in name order, so of two states sharing network id N,
                // the later one gets N + 1.
                if (globalByHash.containsKey(id)) id++;
                globalByHash.put(id, g);
                runtimeByGlobal[g] = id;
            }
        } else {
            this.globalByHash = null;
            this.globalByRuntime = sortedGlobals;
            // Runtime ids are dense ranks. For example, three included states sorted as globals 7,
            // 2, 9 get runtime ids 0, 1, 2.
            for (int rid = 0; rid < sortedGlobals.length; rid++) runtimeByGlobal[sortedGlobals[rid]] = rid;
        }
        int air = runtimeByGlobal[data.airIndex];
        this.airRuntimeId = air == Integer.MIN_VALUE ? 0 : air;
    }

    public static BlockMappings create(BlockData data, boolean hashed, List<BlockPropertyData> blockProperties) {
        // A null property list is treated as no custom blocks.
        List<BlockPropertyData> props = blockProperties != null ? blockProperties : List.of();
        List<CustomBlocks.CustomState> customs = CustomBlocks.enumerate(props, data);
        BlockMappings mappings = new BlockMappings(data, hashed, customs, CustomBlocks.registeredNames(props));
        if (!customs.isEmpty())
            Talrorix.LOG.info("Bedrock server registered {} custom block states", customs.size());
        return mappings;
    }

    public CustomBlocks.CustomState custom(int customIndex) {
        return customs.get(customIndex);
    }

    /** The Java state shown for a custom state. */
    public BlockState customJava(int customIndex) {
        return java[data.size + customIndex];
    }

    /**
     * Both arrays must hold exactly customCount entries. This instance is left unchanged, and the
     * arrays are copied, so the caller may reuse them.
     */
    public BlockMappings withCustoms(BlockState[] js, boolean[] exactCol) {
        if (js.length != customCount || exactCol.length != customCount)
            throw new IllegalArgumentException("expected " + customCount + " custom states");
        return new BlockMappings(this, js, exactCol);
    }

    /** Whether {@code runtimeId} is a custom state whose model fits its collision exactly. */
    public boolean exactCollision(int runtimeId) {
        int g = global(runtimeId);
        // An unknown runtime id gives -1, which is below data.size, so the answer is false.
        return g >= data.size && exactCollision[g - data.size];
    }

    /** Returns {@code -1} for a runtime id we have not seen. */
    public int global(int runtimeId) {
        if (hashed) return globalByHash.get(runtimeId);
        // Negative or past-the-end ids count as unseen rather than throwing.
        return runtimeId >= 0 && runtimeId < globalByRuntime.length ? globalByRuntime[runtimeId] : -1;
    }

    /** The runtime id for a global index, or {@link Integer#MIN_VALUE} if there is none. */
    public int runtimeId(int global) {
        // Any index out of range, including the -1 lookups return for a miss, maps to "no runtime
        // id".
        return global >= 0 && global < total ? runtimeByGlobal[global] : Integer.MIN_VALUE;
    }

    /** The Java state for a runtime id; the Info Update placeholder for one we cannot resolve. */
    public BlockState java(int runtimeId) {
        int g = global(runtimeId);
        if (g < 0) {
            reportUnknown(runtimeId);
            // Unknown ids still render, as the Info Update placeholder, and are counted every
            // time.
            return java[data.infoUpdateIndex];
        }
        return java[g];
    }

    public BlockState javaOfGlobal(int global) {
        // A negative index, meaning no Bedrock state, is shown as air.
        return global < 0 ? Blocks.AIR.defaultBlockState() : java[global];
    }

    public BlockTag tag(int runtimeId) {
        int g = global(runtimeId);
        return g < 0 ? BlockTag.NONE : tags[g];
    }

    public BlockTag tagOfGlobal(int global) {
        return global < 0 ? BlockTag.NONE : tags[global];
    }

    public String name(int runtimeId) {
        int g = global(runtimeId);
        return g < 0 ? "minecraft:unknown" : names[g];
    }

    public NbtMap states(int runtimeId) {
        int g = global(runtimeId);
        return g < 0 ? NbtMap.EMPTY : states[g];
    }

    public boolean isAir(int runtimeId) {
        return runtimeId == airRuntimeId;
    }

    /** True when {@code runtimeId} is a custom-block state. */
    public boolean isCustom(int runtimeId) {
        // An unknown id gives -1, so it is never custom.
        return global(runtimeId) >= data.size;
    }

    /**
     * The runtime id for a block name and states: the exact {@code name#state-string} key (from
     * {@link StateStrings#bedrockKey}), vanilla before custom; failing that, the closest state of the
     * same name, logged once per name.
     */
    public int runtimeId(String name, NbtMap blockStates) {
        String key = StateStrings.bedrockKey(name, blockStates);
        // A vanilla state wins over a custom state with the same key. A miss is any negative
        // result.
        int g = data.indexByKey.getInt(key);
        if (g < 0) g = customByKey.getInt(key);
        if (g < 0) {
            // When no state of that name exists, g stays negative and the result is
            // Integer.MIN_VALUE.
            int[] peers = data.indicesByName.get(StateStrings.namespaced(name));
            if (peers != null) {
                g = closestState(peers, blockStates);
                // The log key uses the block name, so each name is logged once whatever states it
                // arrives with.
                WorldLog.once(
                        "closest:" + name,
                        "Bedrock state {} is not in the 1.26.60 palette (old block-state version?); using the closest state",
                        key);
            }
        }
        return runtimeId(g);
    }

    /**
     * {@link #runtimeId(String, NbtMap)} from a parsed block: the exact key first, then a legacy
     * {@code (id, val)} pair per {@link LegacyBlocks}, or else old block-state versions per
     * {@link BlockStateUpgrader}, falling back to the closest state.
     */
    public int runtimeId(NbtMap tag) {
        // A tag without a name resolves as air.
        String name = tag.getString("name", "minecraft:air");
        NbtMap blockStates = tag.getCompound("states", NbtMap.EMPTY);
        int g = exactGlobal(name, blockStates);
        if (g >= 0) return runtimeId(g);
        // A numeric "val" marks a legacy entry. If the legacy pair fails, the lookup goes straight
        // to the closest state and never tries the upgrader.
        if (tag.get("val") instanceof Number val) {
            int legacyId = LegacyBlocks.get().id(name);
            int rid = legacyId < 0 ? Integer.MIN_VALUE : legacyRuntimeId(legacyId, val.intValue());
            if (rid != Integer.MIN_VALUE) {
                DebugStats.inc("world.legacyBlockStates");
                return rid;
            }
            return runtimeId(name, blockStates);
        }
        NbtMap upgraded = dev.talrorix.translate.world.block.BlockStateUpgrader.get().upgrade(tag);
        // Only a different instance counts as upgraded. Fields missing from the upgraded tag keep
        // their earlier values.
        if (upgraded != tag) {
            name = upgraded.getString("name", name);
            blockStates = upgraded.getCompound("states", blockStates);
            g = exactGlobal(name, blockStates);
            if (g >= 0) {
                DebugStats.inc("world.upgradedBlockStates");
                return runtimeId(g);
            }
        }
        return runtimeId(name, blockStates);
    }

    /** Runtime id for a legacy {@code (blockId, metadata)} pair. */
    public int legacyRuntimeId(int blockId, int meta) {
        return runtimeId(dev.talrorix.translate.world.block.LegacyBlocks.get().global(blockId, meta));
    }

    /** The index an exact key hits, vanilla before custom exactly as {@link #runtimeId(String, NbtMap)}. */
    private int exactGlobal(String name, NbtMap blockStates) {
        String key = StateStrings.bedrockKey(name, blockStates);
        int g = data.indexByKey.getInt(key);
        return g >= 0 ? g : customByKey.getInt(key);
    }

    /** The state of {@code peers} agreeing with {@code wanted} in most properties, first tie wins. */
    private int closestState(int[] peers, NbtMap wanted) {
        // peers must be non-empty. A starting score of -1 means the first peer is always taken
        // before any comparison.
        int best = peers[0];
        int bestScore = -1;
        for (int g : peers) {
            int score = 0;
            // Only the candidate's own properties score. Extra properties in wanted neither help
            // nor hurt.
            for (Map.Entry<String, Object> e : states[g].entrySet()) {
                Object theirs = wanted.get(e.getKey());
                if (theirs != null
                        && StateStrings.valueString(theirs).equals(StateStrings.valueString(e.getValue())))
                    score++;
            }
            if (score > bestScore) {
                bestScore = score;
                best = g;
            }
        }
        return best;
    }

    /**
     * The block runtime id for a Java block state. A state with no Bedrock counterpart resolves to
     * {@link #airRuntimeId}.
     */
    public int runtimeIdForJava(BlockState state) {
        int jid = Block.getId(state);
        // A Java id outside the table gives -1, which ends up as air below.
        int g = jid >= 0 && jid < data.bedrockByJavaId.length ? data.bedrockByJavaId[jid] : -1;
        int rid = runtimeId(g);
        return rid == Integer.MIN_VALUE ? airRuntimeId : rid;
    }

    private void reportUnknown(int runtimeId) {
        DebugStats.inc("world.unknownRuntimeIds");
        // Checked before add, so a repeated id or a full set skips the log.
        if (REPORTED.size() >= 64 || !REPORTED.add(Integer.toString(runtimeId))) return;
        Talrorix.LOG.info("Unknown Bedrock block runtime id {} (hashed={}); shown as a stand-in", runtimeId, hashed);
        // The note is rewritten with the whole set each time a new id is added.
        DebugStats.note("world.unknownRuntimeIdList", String.join(",", REPORTED));
    }
}
