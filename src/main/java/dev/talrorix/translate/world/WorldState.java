package dev.talrorix.translate.world;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.join.Dimensions;
import dev.talrorix.translate.join.JoinState;
import dev.talrorix.translate.pack.PackBlocks;
import dev.talrorix.translate.world.block.BlockData;
import dev.talrorix.translate.world.block.BlockMappings;
import dev.talrorix.translate.world.block.BlockTag;
import dev.talrorix.translate.world.block.CustomBlocks;
import dev.talrorix.translate.world.block.VoxelShapeTable;
import dev.talrorix.translate.world.blockentity.BlockEntityStates;
import dev.talrorix.translate.world.blockentity.BlockEntityTranslator;
import dev.talrorix.translate.world.chunk.BedrockSection;
import dev.talrorix.translate.world.chunk.BlobCache;
import dev.talrorix.translate.world.chunk.ChunkColumn;
import dev.talrorix.translate.world.chunk.ChunkDecoder;
import dev.talrorix.translate.world.chunk.ChunkWorkers;
import dev.talrorix.translate.world.chunk.DimensionInfo;
import dev.talrorix.translate.world.chunk.JavaChunkBuilder;
import dev.talrorix.translate.world.chunk.JavaPackets;
import dev.talrorix.translate.world.chunk.VerticalStates;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntRBTreeMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.BlockChangeEntry;
import org.cloudburstmc.protocol.bedrock.data.SubChunkData;
import org.cloudburstmc.protocol.bedrock.data.SubChunkRequestResult;
import org.cloudburstmc.protocol.bedrock.packet.BlockEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.BlockEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkChunkPublisherUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateSubChunkBlocksPacket;
import org.cloudburstmc.protocol.bedrock.packet.VoxelShapesPacket;

/**
 * Per-connection world mirror. Owns the block mappings, the chunk cache, custom-block stand-ins, item frame
 * state and the sub-chunk request queue. Chunk work runs on worker threads and is applied per column in
 * queue order; block changes arriving meanwhile are stored into the newest generation and shown on the
 * generation the client sees.
 */
public final class WorldState {
    /** Cap on sub-chunk requests awaiting a reply. */
    private static final int MAX_INFLIGHT_SUBCHUNKS = 768;

    /** Maximum positions per sub-chunk request packet. */
    private static final int SUBCHUNKS_PER_REQUEST = 256;

    /** Rings around the origin whose requests go out in packets of their own. */
    private static final int OWN_REQUEST_RINGS = 1;

    /**
     * Ticks a request may stay unanswered before it counts as a failed attempt.
     */
    private static final int SUBCHUNK_TIMEOUT_TICKS = 100;

    /**
     * Requests per section, including re-requests, before it is committed as air.
     */
    private static final int SUBCHUNK_ATTEMPTS = 3;

    /** Ticks after the first queued request before requests are sent without a spawn status. */
    private static final int SPAWN_FALLBACK_TICKS = 40;

    /**
     * Ticks during which a piston animation suppresses air and moving-piston updates at its block.
     */
    private static final int PISTON_ANIMATION_TICKS = 4;

    /** How long a cached blob may take before its chunk is decoded without it. */
    private static final long BLOB_TIMEOUT_SECONDS = 10L;

    /**
     * Subtracted from server-sent positions to get the feet section.
     */
    private static final float PLAYER_EYE_HEIGHT = 1.62F;

    private TalrorixSession session;
    private BlockMappings mappings;
    private PalettedContainerFactory factory;
    private BiomeMapper biomes;
    /** Replaced wholesale by {@link #changeDimension}; work already submitted keeps the instance it captured. */
    private DimensionInfo dimension;
    /** Bumped on {@link #clear}; completions of work submitted before it do not drain. */
    private int epoch;

    /** One chunk column and the work queued against it. */
    static final class Slot {
        final int x;
        final int z;
        /** Latest decoded generation. */
        ChunkColumn column;
        /** Generation last sent to the client. */
        ChunkColumn shown;
        /**
         * Volatile because worker threads read it.
         */
        volatile boolean dead;
        /**
         * Set while drain runs for this slot.
         */
        boolean draining;
        /** Whether the client holds exact collision data for this column. */
        boolean collisionsSent;
        /**
         * Holds Step and Op items in apply order.
         */
        final ArrayDeque<Object> queue = new ArrayDeque<>();

        Slot(int x, int z) {
            this.x = x;
            this.z = z;
        }

        boolean busy() {
            return !queue.isEmpty();
        }
    }

    /** Worker result applied in queue order. */
    private record Step<T>(CompletableFuture<T> future, Consumer<T> apply, long seq) {
    }

    /** Main-thread operation queued behind a column's work. */
    private record Op(Runnable run, long seq) {
    }

    /**
     * A change split into storing into the latest decoded generation and showing it on the generation the
     * client sees.
     */
    private record Change(Consumer<ChunkColumn> store,
                          BiConsumer<Slot, ChunkColumn> show) {
    }

    /**
     * A task waiting for chunk work to commit: either all work up to {@code seq}, or, when {@code near} is set,
     * only the listed sequence numbers.
     */
    private record Waiter(Runnable task, long seq, long[] near) {
    }

    private final Long2ObjectOpenHashMap<Slot> slots = new Long2ObjectOpenHashMap<>();
    private final ItemFrames frames = new ItemFrames();
    private final BlobCache blobs = new BlobCache();
    /** Section keys awaiting a request. */
    private final LongLinkedOpenHashSet requestQueue = new LongLinkedOpenHashSet();
    /** Requested section keys -> tick the request was sent. */
    private final Long2LongOpenHashMap inflight = new Long2LongOpenHashMap();
    /**
     * Failed attempts per section key, from failed replies and timeouts.
     */
    private final Long2IntOpenHashMap attempts = new Long2IntOpenHashMap();
    /**
     * Waiters run strictly in registration order.
     */
    private final List<Waiter> settledWaiters = new ArrayList<>();
    /** Count of outstanding work per sequence number. */
    private final Long2IntRBTreeMap outstanding = new Long2IntRBTreeMap();
    private long nextSeq;
    /** Sequence number being applied, or -1: work registered meanwhile inherits it. */
    private long applyingSeq = -1;
    private boolean spawned;
    /**
     * -1 while no request has been queued.
     */
    private long firstQueuedTick = -1;
    private long tick;
    private int publisherX;
    private int publisherZ;
    /**
     * -1 until the first publisher update.
     */
    private int publisherRadius = -1;
    private int serverRadius = -1;
    /** The player's own chunk, used as the Java render center once known. */
    private int playerChunkX;
    private int playerChunkZ;
    /** The player's section, used to order sub-chunk requests vertically. */
    private int playerSectionY;
    private boolean playerChunkKnown;
    /** While set, requests are ordered around the last server-sent player position. */
    private boolean serverMoveOrigin;
    private int serverMoveChunkX;
    private int serverMoveChunkZ;
    private int serverMoveSectionY;
    private long serverMoveUntilTick;
    private boolean centerSent;
    /** Last center and radius sent to the client, to send only changes. */
    private int sentCenterX;
    private int sentCenterZ;
    private int sentRadius = -1;
    private VoxelShapeTable voxelShapes = VoxelShapeTable.EMPTY;
    private Map<Integer, VoxelShape> customShapes = Map.of();
    /** Block keys -> tick until which a piston animation is held there. */
    private final Long2LongOpenHashMap animating = new Long2LongOpenHashMap();

    void start(TalrorixSession session) {
        this.session = session;
        StartGamePacket startGame = session.startGame();
        if (mappings == null) {
            mappings = BlockMappings.create(
                    BlockData.get(), startGame.isBlockNetworkIdsHashed(), startGame.getBlockProperties());
        }
        refreshCustomBlocks();
        factory = PalettedContainerFactory.create(session.registryAccess());
        JoinState join = session.state(JoinState.class);
        biomes = new BiomeMapper(session.registryAccess(), join::customBiome);
        // Pre-register the custom biomes.
        for (int customId : join.customBiomes().keySet()) biomes.get(customId);
        dimension = dimensionInfo(session, join.dimension());
        Vector3f position = startGame.getPlayerPosition();
        if (position != null) {
            // floor before the shift keeps negatives correct: x = -0.5 floors to -1, and -1 >> 4
            // is chunk -1.
            playerChunkX = publisherX = (int) Math.floor(position.getX()) >> 4;
            playerChunkZ = publisherZ = (int) Math.floor(position.getZ()) >> 4;
            playerSectionY = (int) Math.floor(position.getY()) >> 4;
        }
        sendCenter(playerChunkX, playerChunkZ);
        DebugStats.note("world.blockIds", mappings.hashed ? "hashed" : "sequential");
        DebugStats.note("world.dimension", Integer.toString(dimension.bedrockId()));
    }

    /** The session's block mappings, created from StartGame if needed; null before StartGame. */
    static BlockMappings mappings(TalrorixSession session) {
        // Creates the mappings lazily, so callers can get them before start has run.
        WorldState state = session.state(WorldState.class);
        if (state.mappings == null) {
            StartGamePacket startGame = session.startGame();
            if (startGame == null) return null;
            state.mappings = BlockMappings.create(
                    BlockData.get(), startGame.isBlockNetworkIdsHashed(), startGame.getBlockProperties());
        }
        return state.mappings;
    }

    /**
     * Re-derives the Java stand-ins and exact collision shapes of custom blocks, and sends the shape table
     * when it has or had entries. Does nothing before mappings exist or without custom blocks.
     */
    private void refreshCustomBlocks() {
        BlockMappings base = mappings;
        if (base == null || base.customCount == 0) return;
        BlockState[] states = new BlockState[base.customCount];
        boolean[] exact = new boolean[base.customCount];
        Map<Integer, VoxelShape> shapes = new HashMap<>();
        CustomBlocks.ExactShapes work = new CustomBlocks.ExactShapes();
        // Shared budget for pack carrier lookups across this refresh.
        long[] carrierBudget = {20_000_000L};
        int carriers = 0;
        for (int i = 0; i < base.customCount; i++) {
            CustomBlocks.CustomState custom = base.custom(i);
            BlockState fallback = CustomBlocks.standIn(custom, voxelShapes::get, work);
            BlockState carrier = carrier(custom, carrierBudget);
            if (carrier != null) {
                states[i] = carrier;
                carriers++;
            } else {
                states[i] = fallback;
            }
            // The exact shape is recorded only when the chosen state's shape differs from it.
            VoxelShape shape = CustomBlocks.exactShape(custom, voxelShapes::get, voxelShapes != VoxelShapeTable.EMPTY, work);
            if (shape != null && !CustomBlocks.matches(states[i], shape)) {
                exact[i] = true;
                // Custom global ids follow the base block ids, so custom i has id data.size + i.
                shapes.put(base.data.size + i, shape);
            }
        }
        boolean hadShapes = !customShapes.isEmpty();
        mappings = base.withCustoms(states, exact);
        customShapes = Map.copyOf(shapes);
        DebugStats.note("world.customCarriers", Integer.toString(carriers));
        DebugStats.note("world.customCollisionShapes", Integer.toString(shapes.size()));
        // An empty table is still sent when shapes existed before, so the client drops them.
        if (session != null && (hadShapes || !shapes.isEmpty())) {
            session.sendJava(new ClientboundCustomPayloadPacket(new BlockShapesPayload(customShapes, false)));
        }
    }

    /** Pack-carrier stand-in for a custom state, or null to keep the collision stand-in. */
    private BlockState carrier(CustomBlocks.CustomState custom, long[] budget) {
        if (session == null) return null;
        try {
            return PackBlocks.carrier(session, custom.name(), custom.states(), budget);
        } catch (RuntimeException e) {
            WorldLog.once("carrier", "Pack carrier lookup failed; keeping collision stand-ins", e);
            return null;
        }
    }

    void onVoxelShapes(VoxelShapesPacket packet) {
        voxelShapes = VoxelShapeTable.decode(packet);
        DebugStats.note("world.voxelShapes", voxelShapes.size() + " shapes, "
                + voxelShapes.names() + " names, " + voxelShapes.customCount() + " custom");
        refreshCustomBlocks();
    }

    public VoxelShapeTable voxelShapes() {
        return voxelShapes;
    }

    /** Java collision shapes of custom blocks whose stand-in does not match, keyed by global id. */
    public Map<Integer, VoxelShape> customCollisionShapes() {
        return customShapes;
    }

    /** Last structure feature reported ("" when none). */
    private String structureFeature = "";
    /** Last jigsaw structure data received, EMPTY before any. */
    private NbtMap jigsawStructures = NbtMap.EMPTY;

    void onCurrentStructureFeature(String feature) {
        String value = feature == null ? "" : feature;
        if (!value.equals(structureFeature)) DebugStats.inc("world.structureFeatureChanges");
        this.structureFeature = value;
        DebugStats.note("world.structureFeature", value.isEmpty() ? "-" : value);
    }

    public String currentStructureFeature() {
        return structureFeature;
    }

    void onJigsawStructureData(NbtMap data) {
        this.jigsawStructures = data == null ? NbtMap.EMPTY : data;
        int count = jigsawStructures.getList("jigsaws", NbtType.COMPOUND, List.of()).size();
        DebugStats.note("world.jigsawStructures", Integer.toString(count));
    }

    public NbtMap jigsawStructures() {
        return jigsawStructures;
    }

    /** Drops all loaded chunks and pending requests. */
    public void clear() {
        // Completions of work submitted before this skip their drain.
        epoch++;
        // Marked dead so worker tasks still running skip their work.
        for (Slot slot : slots.values()) slot.dead = true;
        slots.clear();
        frames.clear();
        requestQueue.clear();
        requestOrderDirty = true;
        inflight.clear();
        attempts.clear();
        animating.clear();
        // With nothing outstanding, every queued waiter is settled and runs below.
        outstanding.clear();
        firstQueuedTick = -1;
        runSettledWaiters();
    }

    public void changeDimension(int bedrockDimension) {
        clear();
        if (session != null) {
            dimension = dimensionInfo(session, bedrockDimension);
            DebugStats.note("world.dimension", Integer.toString(bedrockDimension));
        }
    }

    void afterRespawn(Vector3f position) {
        if (position != null) {
            playerChunkX = publisherX = (int) Math.floor(position.getX()) >> 4;
            playerChunkZ = publisherZ = (int) Math.floor(position.getZ()) >> 4;
            playerSectionY = (int) Math.floor(position.getY()) >> 4;
        }
        playerChunkKnown = false;
        serverMoveOrigin = false;
        centerSent = false;
        // Reset together with centerSent so that the centre and the radius are both resent
        // unconditionally.
        sentRadius = -1;
        sendCenter(playerChunkX, playerChunkZ);
        sendRadius();
    }

    public void onPlayerSpawned() {
        // Idempotent: only the first call flushes.
        if (spawned) return;
        spawned = true;
        flushRequests();
    }

    private static DimensionInfo dimensionInfo(TalrorixSession session, int bedrockDimension) {
        JoinState join = session.state(JoinState.class);
        int[] bedrock = join.bedrockRange(bedrockDimension);
        int[] java = join.javaRange(bedrockDimension);
        boolean sky = bedrockDimension == 0; // only the Overworld has sky light
        // The dimension type registry, when present, overrides the Java range and sky light.
        try {
            DimensionType type = session.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE)
                    .getValue(Dimensions.typeKey(bedrockDimension));
            if (type != null) {
                java = new int[] {type.minY(), type.height()};
                sky = type.hasSkyLight();
            }
        } catch (RuntimeException e) {
            Talrorix.LOG.debug("No dimension type registry; using the default Java height", e);
        }
        return new DimensionInfo(bedrockDimension, bedrock[0], bedrock[1] - bedrock[0], java[0], java[1], sky);
    }

    public DimensionInfo dimension() {
        return dimension;
    }

    public BlockMappings mappings() {
        return mappings;
    }

    public BiomeMapper biomes() {
        return biomes;
    }

    public ItemFrames itemFrames() {
        return frames;
    }

    /** Whether the column has been sent to the client. */
    public boolean isLoaded(int chunkX, int chunkZ) {
        Slot slot = slots.get(ChunkPos.pack(chunkX, chunkZ));
        return slot != null && slot.shown != null;
    }

    /** Whether the section's column is sent, has no queued work and the section is not awaiting data. */
    public boolean isSectionReady(int x, int y, int z) {
        Slot slot = slots.get(ChunkPos.pack(x >> 4, z >> 4));
        // javaSent is false while the latest generation still waits for sub-chunks, even if an
        // older one is shown.
        if (slot == null || slot.column == null || !slot.column.javaSent || slot.busy()) return false;
        int index = dimension.bedrockIndex(y >> 4);
        // Positions outside the Bedrock range count as ready.
        return index < 0 || !slot.column.isPending(index);
    }

    /** Whether the section's column has not been shown to the client yet. */
    public boolean isSectionPending(int x, int y, int z) {
        Slot slot = slots.get(ChunkPos.pack(x >> 4, z >> 4));
        return slot == null || slot.shown == null;
    }

    /** Whether a slot exists for the column. */
    public boolean isColumnSent(int chunkX, int chunkZ) {
        return slots.containsKey(ChunkPos.pack(chunkX, chunkZ));
    }

    /** The generation the client sees, else the latest decoded one. */
    private static ChunkColumn mirror(Slot slot) {
        if (slot == null) return null;
        return slot.shown != null ? slot.shown : slot.column;
    }

    /** Bedrock runtime id at absolute coordinates; {@code layer} 0 = block, 1 = extra layer. */
    public int bedrockBlockAt(int x, int y, int z, int layer) {
        if (mappings == null) return 0;
        ChunkColumn column = mirror(slots.get(ChunkPos.pack(x >> 4, z >> 4)));
        // An unknown column or a section outside the range reads as air.
        if (column == null) return mappings.airRuntimeId;
        int index = dimension.bedrockIndex(y >> 4);
        if (index < 0) return mappings.airRuntimeId;
        return column.runtimeId(index, layer, x, y, z, mappings.airRuntimeId);
    }

    /** Java block state at absolute coordinates. */
    public BlockState javaBlockAt(int x, int y, int z) {
        ChunkColumn column = mirror(slots.get(ChunkPos.pack(x >> 4, z >> 4)));
        return column == null || mappings == null
                ? Blocks.AIR.defaultBlockState()
                : column.derivedStateAt(mappings, dimension, x, y, z);
    }

    public boolean isKnown(int x, int y, int z) {
        return isLoaded(x >> 4, z >> 4);
    }

    /** Bedrock block entity tag at absolute coordinates, or null. */
    public NbtMap blockEntity(int x, int y, int z) {
        ChunkColumn column = mirror(slots.get(ChunkPos.pack(x >> 4, z >> 4)));
        return column == null ? null : column.blockEntity(x, y, z);
    }

    /** Runs the task once all chunk work registered before this call has committed. */
    public void whenChunksSettled(Runnable task) {
        // Work numbered from nextSeq on was registered after this call and is not waited for.
        settle(new Waiter(task, nextSeq, null));
    }

    /** Runs the task once the work queued on the 3x3 columns around the player at call time has committed. */
    public void whenPlayerChunksSettled(Runnable task) {
        int centerX = originX();
        int centerZ = originZ();
        LongArrayList near = new LongArrayList();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Slot slot = slots.get(ChunkPos.pack(centerX + dx, centerZ + dz));
                if (slot == null) continue;
                // Only work queued at call time is waited for; later work on these columns is not.
                for (Object item : slot.queue) near.add(seqOf(item));
            }
        }
        settle(new Waiter(task, nextSeq, near.toLongArray()));
    }

    private void settle(Waiter waiter) {
        // Runs at once only when no earlier waiter is queued, so waiters run in order.
        if (settledWaiters.isEmpty() && isSettled(waiter)) {
            waiter.task().run();
            return;
        }
        settledWaiters.add(waiter);
        runSettledWaiters();
    }

    private boolean isSettled(Waiter waiter) {
        if (outstanding.isEmpty()) return true;
        // outstanding is sorted, so the smallest key is the oldest unfinished work. The waiter is
        // settled once nothing numbered below its seq is left; its seq was nextSeq when it was
        // registered.
        if (waiter.near() == null) return outstanding.firstLongKey() >= waiter.seq();
        for (long seq : waiter.near()) {
            if (outstanding.containsKey(seq)) return false;
        }
        return true;
    }

    public int loadedColumns() {
        return slots.size();
    }

    /** Chunk radius: the larger of publisher and server radius, else the join radius. */
    private int radius() {
        // Without a server radius this is max(publisher, -1), which is the publisher radius.
        if (publisherRadius > 0) return Math.max(publisherRadius, serverRadius);
        if (serverRadius > 0) return serverRadius;
        // 8 is used only before a session exists.
        return session == null ? 8 : session.state(JoinState.class).chunkRadius();
    }

    /** Bounds a server-sent radius and counts when it had to be clamped. */
    private static int boundedRadius(int radius, String source) {
        int bounded = JoinState.serverChunkRadius(radius);
        if (radius > bounded) DebugStats.inc("world.radiusClamped." + source);
        return bounded;
    }

    /** Columns accepted on arrival: within radius + 1 of the publisher or the player. */
    private boolean inLoadRange(int x, int z) {
        // The load range is one chunk narrower than the keep range, so a column accepted at the
        // edge is not dropped at once.
        int r = radius() + 1;
        if (Math.abs(x - publisherX) <= r && Math.abs(z - publisherZ) <= r) return true;
        return Math.abs(x - playerChunkX) <= r && Math.abs(z - playerChunkZ) <= r;
    }

    /** Columns kept: within radius + 2 of the publisher or the known player chunk. */
    private boolean inKeepRange(int x, int z) {
        int r = radius() + 2;
        if (Math.abs(x - publisherX) <= r && Math.abs(z - publisherZ) <= r) return true;
        // The player chunk only anchors the keep range once it has been reported, and not on the
        // start position alone.
        return playerChunkKnown && Math.abs(x - playerChunkX) <= r && Math.abs(z - playerChunkZ) <= r;
    }

    private void sendCenter(int x, int z) {
        if (centerSent && x == sentCenterX && z == sentCenterZ) return;
        centerSent = true;
        sentCenterX = x;
        sentCenterZ = z;
        session.sendJava(new ClientboundSetChunkCacheCenterPacket(x, z));
    }

    private void sendRadius() {
        int r = radius();
        if (r == sentRadius) return;
        sentRadius = r;
        session.sendJava(new ClientboundSetChunkCacheRadiusPacket(r));
    }

    /**
     * Moves the Java render center when a column about to be sent would fall outside the client's chunk
     * storage: to the player chunk if that covers it, else to the publisher position.
     */
    private void ensureCenterCovers(int x, int z) {
        // Example: radius 8 with nothing larger sent gives 11, so a column more than 11 chunks
        // from the sent centre on either axis forces a recentre.
        int storage = Math.max(2, Math.max(sentRadius, radius())) + 3;
        if (Math.abs(x - sentCenterX) <= storage && Math.abs(z - sentCenterZ) <= storage) return;
        if (playerChunkKnown && Math.abs(x - playerChunkX) <= storage && Math.abs(z - playerChunkZ) <= storage) {
            sendCenter(playerChunkX, playerChunkZ);
        } else {
            if (playerChunkKnown && (publisherX != playerChunkX || publisherZ != playerChunkZ)) {
                DebugStats.inc("world.recenteredOffPlayer");
            }
            sendCenter(publisherX, publisherZ);
        }
        DebugStats.inc("world.recentered");
    }

    void onPublisherUpdate(NetworkChunkPublisherUpdatePacket packet) {
        Vector3i position = packet.getPosition();
        publisherX = position.getX() >> 4;
        publisherZ = position.getZ() >> 4;
        // The packet radius is in blocks: 128 blocks becomes 8 chunks before bounding.
        publisherRadius = boundedRadius(packet.getRadius() >> 4, "publisher");
        sendRadius();
        // The publisher is the center until the player's chunk is known.
        if (!playerChunkKnown) sendCenter(publisherX, publisherZ);
        unloadOutOfRange();
    }

    void onChunkRadius(int radius) {
        serverRadius = boundedRadius(radius, "server");
        sendRadius();
        unloadOutOfRange();
    }

    void onPlayerChunk(int x, int sectionY, int z) {
        playerSectionY = sectionY;
        onPlayerChunk(x, z);
    }

    /** The player's chunk: becomes the render center and anchors the keep range. */
    void onPlayerChunk(int x, int z) {
        // Within one chunk of the server-sent position, the player's own chunk takes over ordering
        // again.
        if (serverMoveOrigin && Math.abs(x - serverMoveChunkX) <= 1 && Math.abs(z - serverMoveChunkZ) <= 1) {
            serverMoveOrigin = false; // caught up with the server position
        }
        playerChunkKnown = true;
        // Nothing moved and the centre is already here, so unloading is skipped too.
        if (x == playerChunkX && z == playerChunkZ && sentCenterX == x && sentCenterZ == z) return;
        playerChunkX = x;
        playerChunkZ = z;
        sendCenter(x, z);
        unloadOutOfRange();
    }

    /** A server move of our own player: orders requests around that position for a while. */
    void onServerMove(MovePlayerPacket packet) {
        StartGamePacket startGame = session == null ? null : session.startGame();
        if (startGame == null || packet.getRuntimeEntityId() != startGame.getRuntimeEntityId()) return;
        // Rotation-only moves do not change the request origin.
        if (packet.getMode() == MovePlayerPacket.Mode.HEAD_ROTATION) return;
        Vector3f position = packet.getPosition();
        if (position == null || !Float.isFinite(position.getX()) || !Float.isFinite(position.getY())
                || !Float.isFinite(position.getZ())) return;
        serverMoveOrigin = true;
        serverMoveChunkX = (int) Math.floor(position.getX()) >> 4;
        serverMoveChunkZ = (int) Math.floor(position.getZ()) >> 4;
        // The position is taken as eye height; subtracting 1.62 gives the feet section.
        serverMoveSectionY = (int) Math.floor(position.getY() - PLAYER_EYE_HEIGHT) >> 4;
        serverMoveUntilTick = tick + SERVER_MOVE_ORIGIN_TICKS;
        DebugStats.inc("world.requestOriginMoves");
    }

    /** Ticks a server move stays the request origin. */
    private static final int SERVER_MOVE_ORIGIN_TICKS = 40;

    private void unloadOutOfRange() {
        LongArrayList drop = new LongArrayList();
        for (Slot slot : slots.values()) {
            if (!inKeepRange(slot.x, slot.z)) drop.add(ChunkPos.pack(slot.x, slot.z));
        }
        // Collected first, because unload removes entries from slots.
        for (long key : drop) unload(slots.get(key));
        if (!drop.isEmpty()) {
            // The old request order may still hold these keys, but they are passed over because
            // requestQueue no longer contains them.
            inflight.keySet().removeIf(stale -> !slots.containsKey(
                    ChunkPos.pack(SectionPos.x(stale), SectionPos.z(stale))));
            requestQueue.removeIf(stale -> !slots.containsKey(
                    ChunkPos.pack(SectionPos.x(stale), SectionPos.z(stale))));
            DebugStats.add("world.chunksUnloaded", drop.size());
        }
    }

    private void unload(Slot slot) {
        slots.remove(ChunkPos.pack(slot.x, slot.z));
        slot.dead = true;
        // Queued work dies with the column.
        for (Object item : slot.queue) release(seqOf(item));
        slot.queue.clear();
        runSettledWaiters();
        // Forget is sent only for a column the client received.
        if (slot.shown != null) session.sendJava(new ClientboundForgetLevelChunkPacket(new ChunkPos(slot.x, slot.z)));
        frames.removeColumn(session, slot.x, slot.z);
    }

    private Slot slot(int x, int z) {
        return slots.computeIfAbsent(ChunkPos.pack(x, z), key -> new Slot(x, z));
    }

    /** Runs {@code op} now, or behind the column's queued work if it has any. */
    private void withColumn(int chunkX, int chunkZ, Runnable op) {
        Slot slot = slots.get(ChunkPos.pack(chunkX, chunkZ));
        if (slot != null && slot.busy()) slot.queue.add(new Op(op, acquireSeq()));
        else op.run();
    }

    /**
     * Applies {@code change} to a loaded column. With work queued, it is shown at once on the generation the
     * client sees and delivered to the other generations behind that work.
     */
    private void change(int chunkX, int chunkZ, Change change) {
        Slot slot = slots.get(ChunkPos.pack(chunkX, chunkZ));
        if (slot == null) return;
        if (!slot.busy()) deliver(slot, change, null);
        else {
            // Captured so the deferred delivery can skip the generation that was already updated
            // here.
            ChunkColumn shown = slot.shown;
            if (shown != null) {
                change.show().accept(slot, shown);
                DebugStats.inc("world.changesAheadOfChunkWork");
            }
            // The deferred delivery reaches whatever generations exist once the queued work has
            // applied, including a column decoded in the meantime.
            slot.queue.add(new Op(() -> deliver(slot, change, shown), acquireSeq()));
        }
    }

    /** Stores into the latest generation and shows on the visible one, skipping {@code applied}. */
    private void deliver(Slot slot, Change change, ChunkColumn applied) {
        ChunkColumn column = slot.column;
        ChunkColumn shown = slot.shown;
        // When column and shown are the same generation, show alone updates it, so store is
        // skipped to avoid applying the change twice.
        if (column != null && column != shown && column != applied) change.store().accept(column);
        if (shown != null && shown != applied) change.show().accept(slot, shown);
    }

    /** Runs {@code work} on a worker and applies its result in the column's queue order. */
    private <T> void async(Slot slot, Supplier<T> work, Consumer<T> apply) {
        enqueue(slot, step(slot, work, apply), false);
    }

    /** Like {@link #async}, but queued ahead of the column's other work. */
    private <T> void asyncNext(Slot slot, Supplier<T> work, Consumer<T> apply) {
        enqueue(slot, step(slot, work, apply), true);
    }

    private <T> Step<T> step(Slot slot, Supplier<T> work, Consumer<T> apply) {
        TalrorixSession owner = session;
        // Skip the work when the column or session is gone by the time it runs.
        Supplier<T> skippable = () -> {
            // dead is volatile because this check runs on a worker thread.
            if (!slot.dead && !owner.isClosed()) return work.get();
            DebugStats.inc("world.chunkWorkSkipped");
            return null;
        };
        return step(slot, CompletableFuture.supplyAsync(skippable, ChunkWorkers.executor(rank(slot))), apply);
    }

    private <T> Step<T> step(Slot slot, CompletableFuture<T> future, Consumer<T> apply) {
        int startEpoch = epoch;
        long seq = acquireSeq();
        // Completion only schedules a drain on the session executor, so applies always run on that
        // thread. A clear() in between changes the epoch, and the drain is then skipped.
        future.whenComplete((result, error) -> session.executor().execute(() -> {
            if (startEpoch == epoch && !slot.dead && !session.isClosed()) drain(slot);
        }));
        return new Step<>(future, apply, seq);
    }

    /** A new sequence number, or the one being applied: work registered during apply inherits it. */
    private long acquireSeq() {
        // Work registered while an item is being applied (a build queued from applySubChunks, say)
        // reuses that item's sequence number. A waiter that was waiting for the item then also
        // waits for this follow-up work.
        long seq = applyingSeq >= 0 ? applyingSeq : nextSeq++;
        outstanding.addTo(seq, 1);
        return seq;
    }

    private void release(long seq) {
        // addTo returns the count before the decrement, so a previous count of 1 means this was
        // the last outstanding piece of work for the number.
        if (outstanding.addTo(seq, -1) <= 1) outstanding.remove(seq);
    }

    private static long seqOf(Object item) {
        return item instanceof Step<?> step ? step.seq() : ((Op) item).seq();
    }

    private void enqueue(Slot slot, Object item, boolean first) {
        if (first) slot.queue.addFirst(item);
        else slot.queue.add(item);
        if (!slot.draining) drain(slot);
    }

    private void drain(Slot slot) {
        // Single drainer per slot; a nested call returns and the outer loop continues.
        if (slot.draining) return;
        slot.draining = true;
        // Saved because drain can run nested inside another column's apply through enqueue; the
        // outer apply's number is restored afterwards.
        long outerSeq = applyingSeq;
        try {
            while (!slot.dead && !slot.queue.isEmpty()) {
                Object head = slot.queue.peek();
                if (head instanceof Step<?> step) {
                    // An unfinished step at the head holds back everything behind it, even
                    // finished work, so results apply in queue order.
                    if (!step.future().isDone()) break;
                    slot.queue.poll();
                    applyingSeq = step.seq();
                    try {
                        ((Consumer) step.apply()).accept(step.future().join());
                    } catch (CompletionException e) {
                        Talrorix.LOG.warn("Chunk work for {},{} failed", slot.x, slot.z, e.getCause());
                        DebugStats.inc("world.chunkErrors");
                    } catch (RuntimeException e) {
                        Talrorix.LOG.error("Applying chunk {},{} failed", slot.x, slot.z, e);
                        DebugStats.inc("world.chunkErrors");
                    } finally {
                        applyingSeq = outerSeq;
                        release(step.seq());
                    }
                } else {
                    slot.queue.poll();
                    Op op = (Op) head;
                    applyingSeq = op.seq();
                    try {
                        op.run().run();
                    } catch (RuntimeException e) {
                        Talrorix.LOG.error("World update for {},{} failed", slot.x, slot.z, e);
                    } finally {
                        applyingSeq = outerSeq;
                        release(op.seq());
                    }
                }
            }
        } finally {
            slot.draining = false;
            applyingSeq = outerSeq;
        }
        runSettledWaiters();
    }

    /** Runs waiters in order; the first unsettled one blocks the rest. */
    private void runSettledWaiters() {
        while (!settledWaiters.isEmpty()) {
            Waiter waiter = settledWaiters.getFirst();
            if (!isSettled(waiter)) return;
            settledWaiters.removeFirst();
            waiter.task().run();
        }
    }

    void onLevelChunk(LevelChunkPacket packet) {
        if (Dimensions.normalize(packet.getDimension()) != dimension.bedrockId()) {
            DebugStats.inc("world.otherDimensionChunks");
            return;
        }
        int x = packet.getChunkX();
        int z = packet.getChunkZ();
        if (!inLoadRange(x, z)) {
            DebugStats.inc("world.chunksOutOfRange");
            return;
        }
        ByteBuf data = packet.getData();
        byte[] payload = data == null ? new byte[0] : ByteBufUtil.getBytes(data);
        boolean request = packet.isRequestSubChunks();
        // With sub-chunk requests the payload carries no sections, so none are decoded from it.
        int subChunks = request ? 0 : packet.getSubChunksLength();
        int limit = packet.getSubChunkLimit();
        Slot slot = slot(x, z);
        DebugStats.inc("world.levelChunks");
        // With caching, the sub-chunk data comes from blobs placed ahead of the payload.
        if (packet.isCachingEnabled() && !packet.getBlobIds().isEmpty()) {
            cachedLevelChunk(slot, packet.getBlobIds(), payload, request, subChunks, limit);
            return;
        }
        decodeLevelChunk(slot, payload, request, subChunks, limit);
    }

    /** Decodes blobs + payload; on blob timeout the chunk is decoded without sub-chunks. */
    private void cachedLevelChunk(Slot slot, LongList blobIds, byte[] payload,
            boolean request, int subChunks, int limit) {
        DebugStats.inc("world.cachedLevelChunks");
        var work = levelChunkWork(slot, request, limit);
        var blob = blobs.concat(blobIds);
        blobs.flush(session);
        // A blob that has not arrived after the timeout completes as null. The work below then
        // decodes the column with no sections.
        CompletableFuture<byte[]> timed = blob.completeOnTimeout(null, BLOB_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        CompletableFuture<Object[]> decoded = timed.thenApplyAsync(prefix -> {
            if (slot.dead) {
                DebugStats.inc("world.chunkWorkSkipped");
                return null;
            }
            if (prefix == null) {
                DebugStats.inc("world.blobTimeouts");
                return work.apply(new byte[0], 0);
            }
            // Blob bytes come first and the packet payload follows them.
            byte[] all = new byte[prefix.length + payload.length];
            System.arraycopy(prefix, 0, all, 0, prefix.length);
            System.arraycopy(payload, 0, all, prefix.length, payload.length);
            return work.apply(all, subChunks);
        }, ChunkWorkers.executor(rank(slot)));
        enqueue(slot, step(slot, decoded, result -> applyLevelChunk(slot, result)), false);
    }

    private void decodeLevelChunk(Slot slot, byte[] payload, boolean request, int subChunks, int limit) {
        var work = levelChunkWork(slot, request, limit);
        async(slot, () -> work.apply(payload, subChunks), result -> applyLevelChunk(slot, result));
    }

    /** Decodes a level chunk into a column and, if nothing is pending, builds the Java chunk. */
    private BiFunction<byte[], Integer, Object[]> levelChunkWork(Slot slot, boolean request,
            int limit) {
        // Captured at submit time. The worker must not read fields that the session thread may
        // replace, for example on a dimension change.
        DimensionInfo dim = dimension;
        BlockMappings blockMappings = mappings;
        PalettedContainerFactory containers = factory;
        BiomeMapper biomeMapper = biomes;
        return (payload, subChunks) -> {
            ChunkDecoder.DecodedChunk decoded = ChunkDecoder.decodeLevelChunk(
                    payload, subChunks, dim.bedrockSections(), dim.bedrockMinSection(), blockMappings);
            ChunkColumn column = new ChunkColumn(slot.x, slot.z, dim.bedrockSections(), request);
            // With sub-chunk requests, sections up to limit + 1 (all when negative) missing from the
            // payload are marked pending.
            int requested = request
                    ? (limit < 0 ? dim.bedrockSections() : Math.max(1, Math.min(limit + 1, dim.bedrockSections())))
                    : 0;
            // Example: with request set, limit 7 and 24 sections, sections 0 to 7 that are absent
            // from the payload become pending. A limit of 0 still marks section 0.
            for (int i = 0; i < column.sections.length; i++) {
                column.biomes[i] = decoded.biomes()[i];
                var section = decoded.sections()[i];
                if (section != null) column.sections[i] = section;
                else if (i < requested) column.markPending(i);
            }
            for (NbtMap be : decoded.blockEntities()) {
                column.blockEntities.put(
                        BlockPos.asLong(be.getInt("x"), be.getInt("y"), be.getInt("z")), be);
            }
            if (decoded.truncated()) DebugStats.inc("world.truncatedChunks");

            JavaChunkBuilder.Built built = column.pendingCount() == 0
                    ? JavaChunkBuilder.build(column, dim, blockMappings, containers, biomeMapper::get)
                    : null;
            return new Object[] {column, built};
        };
    }

    private void applyLevelChunk(Slot slot, Object[] result) {
        ChunkColumn column = (ChunkColumn) result[0];
        JavaChunkBuilder.Built built = (JavaChunkBuilder.Built) result[1];
        if (slot.shown != null) {
            DebugStats.inc("world.columnsResent");
        }
        slot.column = column;
        if (built != null) {
            sendColumn(slot, column, built);
        } else {
            queueRequests(column);
        }
    }

    private void queueRequests(ChunkColumn column) {
        column.javaSent = false;
        for (int i = 0; i < column.sections.length; i++) {
            if (column.isPending(i)
                    && requestQueue.add(SectionPos.asLong(column.x, dimension.bedrockMinSection() + i, column.z))) {
                requestOrderDirty = true;
            }
        }
        if (firstQueuedTick < 0) firstQueuedTick = tick;
        // While requests are in flight, more are sent from the reply handler or the tick instead.
        if (inflight.isEmpty()) {
            flushRequests();
        }
    }

    /** Sends queued sub-chunk requests, nearest first, up to the in-flight cap. */
    private void flushRequests() {
        if (!spawned || requestQueue.isEmpty() || session == null) return;
        // At most 768 sections are awaiting replies at any time.
        int budget = MAX_INFLIGHT_SUBCHUNKS - inflight.size();
        if (budget <= 0) return;
        int originX = originX();
        int originZ = originZ();
        int originY = serverMoveOrigin ? serverMoveSectionY : playerSectionY;
        // Any new key sets requestOrderDirty, so a stale order is never used for newly queued
        // sections.
        if (requestOrderDirty || originX != orderX || originZ != orderZ || originY != orderY) sortRequests(originX, originZ, originY);
        int baseX = publisherX;
        int baseZ = publisherZ;
        SubChunkRequestPacket packet = null;
        int packetRing = 0;
        int sent = 0;
        while (requestCursor < requestOrder.length && sent < budget) {
            long key = requestOrder[requestCursor];
            // A false result means the key left the queue after the sort, either sent or dropped
            // with its column, so it is passed over.
            if (requestQueue.remove(key)) {
                // Offsets are measured from the publisher position, which may differ from the
                // ordering origin.
                int dx = SectionPos.x(key) - baseX;
                int dz = SectionPos.z(key) - baseZ;
                int sy = SectionPos.y(key);
                // Offsets must fit in a byte.
                if (dx < -128 || dx > 127 || dz < -128 || dz > 127 || sy < -128 || sy > 127) {
                    DebugStats.inc("world.subChunkRequestsDropped");
                } else {
                int ring = distance(key, originX, originZ);
                // Start a new packet when full, or when leaving one of the innermost rings.
                if (packet == null
                        || packet.getPositionOffsets().size() >= SUBCHUNKS_PER_REQUEST
                        || packetRing <= OWN_REQUEST_RINGS && ring != packetRing) {
                    if (packet != null) session.sendBedrock(packet);
                    packet = new SubChunkRequestPacket();
                    packet.setDimension(dimension.bedrockId());
                    packet.setSubChunkPosition(Vector3i.from(baseX, 0, baseZ));
                    // packetRing is the ring of the packet's first entry. Because requests are
                    // sorted by ring, rings 0 and 1 each get their own packet, and rings from 2 on
                    // share packets that are split only by size.
                    packetRing = ring;
                }
                packet.getPositionOffsets().add(Vector3i.from(dx, sy, dz));
                inflight.put(key, tick);
                sent++;
                }
            }
            requestCursor++;
        }
        if (packet != null && !packet.getPositionOffsets().isEmpty()) session.sendBedrock(packet);
        DebugStats.add("world.subChunksRequested", sent);
    }

    private long[] requestOrder = new long[0];
    private int requestCursor;
    private boolean requestOrderDirty = true;
    private int orderX;
    private int orderZ;
    private int orderY;

    /** Chebyshev distance in chunks between a section key's column and (x, z). */
    private static int distance(long key, int x, int z) {
        // Example: section key column (3, -2) against (0, 0) gives 3.
        return Math.max(Math.abs(SectionPos.x(key) - x), Math.abs(SectionPos.z(key) - z));
    }

    /** The server move position while set, else the player chunk once known, else the publisher. */
    private int originX() {
        return serverMoveOrigin ? serverMoveChunkX : playerChunkKnown ? playerChunkX : publisherX;
    }

    private int originZ() {
        return serverMoveOrigin ? serverMoveChunkZ : playerChunkKnown ? playerChunkZ : publisherZ;
    }

    /** Worker priority of a column: its distance from the origin. */
    private int rank(Slot slot) {
        // Computed when the work is submitted; a later origin change does not reorder it.
        return Math.max(Math.abs(slot.x - originX()), Math.abs(slot.z - originZ()));
    }

    /** Orders the queued requests by column distance, then vertical cost, then queue order. */
    private void sortRequests(int originX, int originZ, int originY) {
        long[] keys = requestQueue.toLongArray();
        long[] ranked = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Both fields are capped at 0xFFFFF so neither spills into the field above it.
            long column = Math.min(distance(keys[i], originX, originZ), 0xFFFFF);
            long vertical = Math.min(verticalCost(keys[i], originY), 0xFFFFF);
            // Packs the sort key into one long: column distance in bits 43 to 62, vertical cost in
            // bits 23 to 42, queue index in bits 0 to 22. Bit 63 stays clear, so a signed sort
            // orders by distance, then vertical cost, then queue position. Example: distance 2,
            // cost 3, index 5 gives (2 << 43) | (3 << 23) | 5. The index only stays separate while
            // fewer than 2^23 keys are queued.
            ranked[i] = (column << 43) | (vertical << 23) | i; // low 23 bits hold the index
        }
        Arrays.sort(ranked);
        long[] order = new long[keys.length];
        for (int i = 0; i < ranked.length; i++) {
            order[i] = keys[(int) (ranked[i] & 0x7FFFFF)];
        }
        requestOrder = order;
        requestCursor = 0;
        requestOrderDirty = false;
        orderX = originX;
        orderZ = originZ;
        orderY = originY;
    }

    /** Sections at or below the feet come first, alternating with those above. */
    private static int verticalCost(long key, int feetSectionY) {
        int dy = SectionPos.y(key) - feetSectionY;
        // Example with feet in section 4: section 4 costs 0, 3 costs 2, 5 costs 3, 2 costs 4, 6
        // costs 5. The feet section comes first, then below and above alternate, and below wins
        // each tie.
        return dy <= 0 ? -2 * dy : 2 * dy + 1;
    }

    void onSubChunk(SubChunkPacket packet) {
        if (Dimensions.normalize(packet.getDimension()) != dimension.bedrockId()) return;
        Vector3i center = packet.getCenterPosition() == null ? Vector3i.ZERO : packet.getCenterPosition();
        // Replies are grouped per column so each column decodes in one worker task.
        Map<Slot, List<Object[]>> bySlot = new HashMap<>();
        for (SubChunkData entry : packet.getSubChunks()) {
            Vector3i offset = entry.getPosition();
            int x = center.getX() + offset.getX();
            int sy = center.getY() + offset.getY();
            int z = center.getZ() + offset.getZ();
            long key = SectionPos.asLong(x, sy, z);
            // The key is removed even for unrequested replies. A reply that arrives after its
            // request timed out, and before the re-request is sent, is counted as unrequested and
            // ignored.
            boolean requested = inflight.containsKey(key);
            inflight.remove(key);
            Slot slot = slots.get(ChunkPos.pack(x, z));
            int index = dimension.bedrockIndex(sy);
            if (slot == null || index < 0 || !requested) {
                DebugStats.inc("world.subChunksUnrequested");
                continue;
            }
            SubChunkRequestResult result = entry.getResult();
            if (result != SubChunkRequestResult.SUCCESS && result != SubChunkRequestResult.SUCCESS_ALL_AIR) {
                // Re-request a failed section; after the last attempt it is committed as air.
                int tries = attempts.addTo(key, 1) + 1;
                DebugStats.inc("world.subChunkFailures");
                if (tries < SUBCHUNK_ATTEMPTS) {
                    if (requestQueue.add(key)) requestOrderDirty = true;
                    continue;
                }
                attempts.remove(key);
                // A null entry is resolved as an all-air section.
                bySlot.computeIfAbsent(slot, unused -> new ArrayList<>()).add(new Object[] {index, null});
                continue;
            }
            // SUCCESS_ALL_AIR carries no data; null bytes become an air section in applySubChunks.
            byte[] bytes = result == SubChunkRequestResult.SUCCESS && entry.getData() != null
                    ? ByteBufUtil.getBytes(entry.getData())
                    : null;
            attempts.remove(key);
            // Cached sections decode in their own step once their blob arrives, separate from the
            // grouped batch.
            if (result == SubChunkRequestResult.SUCCESS && entry.getBlobId() != null) {
                cachedSubChunk(slot, index, entry.getBlobId(), bytes == null ? new byte[0] : bytes);
                continue;
            }
            bySlot.computeIfAbsent(slot, unused -> new ArrayList<>()).add(new Object[] {index, bytes});
        }
        BlockMappings blockMappings = mappings;
        for (var entry : bySlot.entrySet()) {
            Slot slot = entry.getKey();
            List<Object[]> sections = entry.getValue();
            async(slot, () -> {
                List<Object[]> decoded = new ArrayList<>(sections.size());
                for (Object[] section : sections) {
                    byte[] subBytes = (byte[]) section[1];
                    decoded.add(new Object[] {
                            section[0],
                            subBytes == null ? null : ChunkDecoder.decodeSubChunk(subBytes, blockMappings)});
                }
                return decoded;
            }, decoded -> applySubChunks(slot, decoded));
        }
        // Refills only once fewer than 384 are in flight, so replies are batched into fuller
        // request packets.
        if (inflight.size() < MAX_INFLIGHT_SUBCHUNKS / 2) {
            flushRequests();
        }
    }

    /** Decodes a cached sub-chunk from its blob + payload; on blob timeout the section becomes air. */
    private void cachedSubChunk(Slot slot, int index, long blobId, byte[] payload) {
        DebugStats.inc("world.cachedSubChunks");
        BlockMappings blockMappings = mappings;
        var blob = blobs.concat(LongList.of(blobId));
        blobs.flush(session);
        CompletableFuture<List<Object[]>> decoded = blob
                .completeOnTimeout(null, BLOB_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .thenApplyAsync(bytes -> {
            if (slot.dead) {
                DebugStats.inc("world.chunkWorkSkipped");
                return null;
            }
            if (bytes == null) {
                DebugStats.inc("world.blobTimeouts");
                // A blob timeout commits the section as air, not pending.
                List<Object[]> air = new ArrayList<>();
                air.add(new Object[] {index, null});
                return air;
            }
            byte[] all = new byte[bytes.length + payload.length];
            System.arraycopy(bytes, 0, all, 0, bytes.length);
            System.arraycopy(payload, 0, all, bytes.length, payload.length);
            List<Object[]> out = new ArrayList<>();
            out.add(new Object[] {index, ChunkDecoder.decodeSubChunk(all, blockMappings)});
            return out;
        }, ChunkWorkers.executor(rank(slot)));
        enqueue(slot, step(slot, decoded, result -> applySubChunks(slot, result)), false);
    }

    /** Resolves decoded sections into the latest column and builds it once nothing is pending. */
    private void applySubChunks(Slot slot, List<Object[]> decoded) {
        ChunkColumn column = slot.column;
        // No decoded column yet, so there is nothing to resolve into.
        if (column == null) return;
        int air = mappings.airRuntimeId;
        boolean resolved = false;
        for (Object[] entry : decoded) {
            int index = (Integer) entry[0];
            ChunkDecoder.DecodedSubChunk sub = (ChunkDecoder.DecodedSubChunk) entry[1];
            // A missing section is filled with air.
            var section = sub == null ? BedrockSection.air(air) : sub.section();
            if (column.resolve(index, section, air)) {
                resolved = true;
                if (sub != null) {
                    for (NbtMap be : sub.blockEntities()) {
                        column.blockEntities.put(
                                BlockPos.asLong(be.getInt("x"), be.getInt("y"), be.getInt("z")), be);
                    }
                }
                DebugStats.inc("world.subChunks");
            }
        }
        // The Java chunk is built only when a section was accepted and none remain pending.
        if (resolved && column.pendingCount() == 0) buildAndSend(slot, column);
    }

    /** Builds the column on a worker and sends it, unless a newer column replaced it meanwhile. */
    private void buildAndSend(Slot slot, ChunkColumn column) {
        DimensionInfo dim = dimension;
        BlockMappings blockMappings = mappings;
        PalettedContainerFactory containers = factory;
        BiomeMapper biomeMapper = biomes;
        // Queued at the front, so the build runs right after the item that is applying now, ahead
        // of later changes already queued for the column.
        asyncNext(slot, () -> JavaChunkBuilder.build(column, dim, blockMappings, containers, biomeMapper::get), built -> {
            // A level chunk applied in the meantime replaces slot.column; the stale build is then
            // dropped.
            if (slot.column == column) sendColumn(slot, column, built);
        });
    }

    /** Re-requests overdue sub-chunks; after the last attempt the section is committed as air. */
    private void checkTimeouts() {
        if (inflight.isEmpty()) return;
        LongArrayList overdue = new LongArrayList();
        for (var entry : inflight.long2LongEntrySet()) {
            // Strictly greater: a request sent at tick 10 is overdue from tick 111.
            if (tick - entry.getLongValue() > SUBCHUNK_TIMEOUT_TICKS) overdue.add(entry.getLongKey());
        }
        for (long key : overdue) {
            inflight.remove(key);
            // The column is gone, so its attempt count is dropped as well.
            if (!slots.containsKey(ChunkPos.pack(SectionPos.x(key), SectionPos.z(key)))) {
                attempts.remove(key);
                continue;
            }
            // Timeouts count toward the same attempt limit as failed replies.
            int tries = attempts.addTo(key, 1) + 1;
            DebugStats.inc("world.subChunkTimeouts");
            if (tries < SUBCHUNK_ATTEMPTS) {
                if (requestQueue.add(key)) requestOrderDirty = true;
                continue;
            }
            attempts.remove(key);
            Slot slot = slots.get(ChunkPos.pack(SectionPos.x(key), SectionPos.z(key)));
            int index = dimension.bedrockIndex(SectionPos.y(key));
            if (slot == null || index < 0) continue;
            // Runs behind the column's queued work, so the air fill reaches the column that work
            // leaves behind.
            withColumn(slot.x, slot.z, () -> {
                ChunkColumn column = slot.column;
                if (column == null) return;
                if (column.resolve(index, BedrockSection.air(mappings.airRuntimeId), mappings.airRuntimeId)
                        && column.pendingCount() == 0) {
                    buildAndSend(slot, column);
                }
            });
        }
    }

    /** Sends a built column with its block entities, item frames, collision data and moving blocks. */
    private void sendColumn(Slot slot, ChunkColumn column, JavaChunkBuilder.Built built) {
        List<Object> blockEntities = new ArrayList<>(built.blockEntities().size());
        for (JavaChunkBuilder.BlockEntitySpot spot : built.blockEntities()) {
            CompoundTag tag = spot.bedrock() == null
                    ? null
                    : BlockEntityTranslator.toJava(session, mappings, spot.tag(), spot.state(),
                            spot.bedrock(), new BlockPos(spot.x(), spot.y(), spot.z()));
            blockEntities.add(JavaPackets.blockEntityInfo(spot.x(), spot.y(), spot.z(), spot.type(), tag));
        }
        // Frames of the previous generation are replaced by this one's.
        if (slot.shown != null) {
            // Frames of the old generation go before the new chunk arrives; the new ones are
            // placed after it.
            frames.removeColumn(session, slot.x, slot.z);
        }
        // Must precede the chunk packet so the client keeps the column.
        ensureCenterCovers(column.x, column.z);
        session.sendJava(new ClientboundLevelChunkWithLightPacket(
                column.x, column.z,
                JavaPackets.chunkData(built.heightmaps(), built.sections(), blockEntities),
                lightFor(built.javaSections(), dimension.hasSkyLight())));
        column.javaSent = true;
        // shown is set before frames are placed, because placement reads this generation.
        slot.shown = column;
        for (JavaChunkBuilder.ItemFrameSpot frame : built.itemFrames()) {
            placeFrame(frame.x(), frame.y(), frame.z(), frame.runtimeId(),
                    column.blockEntity(frame.x(), frame.y(), frame.z()));
        }
        // Collision data replaces the column's previous set; an empty set is sent only to clear one.
        if (!built.collisionPositions().isEmpty() || slot.collisionsSent) {
            slot.collisionsSent = !built.collisionPositions().isEmpty();
            session.sendJava(new ClientboundCustomPayloadPacket(new BlockCollisionPayload(column.x, column.z, true,
                    built.collisionPositions().toLongArray(), built.collisionIds().toIntArray())));
        }
        for (JavaChunkBuilder.BlockEntitySpot spot : built.movingBlocks()) {
            PistonMotionPayload motion = movingBlock(new BlockPos(spot.x(), spot.y(), spot.z()), spot.bedrock());
            if (motion != null) {
                session.sendJava(new ClientboundCustomPayloadPacket(motion));
            }
        }
        DebugStats.inc("world.chunksSent");
    }

    /**
     * Light data with no light arrays; with sky light, the sections up to just above the highest non-air
     * section are marked as having empty sky light.
     */
    public static ClientboundLightUpdatePacketData lightFor(LevelChunkSection[] sections, boolean skyLight) {
        BitSet emptySky = new BitSet();
        if (skyLight) {
            int highest = -1;
            for (int i = sections.length - 1; i >= 0; i--) {
                if (!sections[i].hasOnlyAir()) {
                    highest = i;
                    break;
                }
            }
            if (highest >= 0) {
                // The light masks have one more section below and one more above the column. Light
                // bit i + 1 is section i. Example: 24 sections with highest non-air section 5 set
                // bits 0 to 7, where bit 7 is section 6, just above it. The upper cap of 26 is the
                // full mask length.
                emptySky.set(0, Math.min(highest + 3, sections.length + 2));
            }
        }
        return new ClientboundLightUpdatePacketData(new BitSet(), new BitSet(), emptySky, new BitSet(), List.of(), List.of());
    }

    private void placeFrame(int x, int y, int z, int runtimeId, NbtMap be) {
        NbtMap states = mappings.states(runtimeId);
        // The facing is folded into 0 to 5, and 2 is used when the state has none.
        int facing = states.get("facing_direction") instanceof Number n ? Math.floorMod(n.intValue(), 6) : 2;
        boolean glow = mappings.name(runtimeId).contains("glow");
        frames.place(session, x, y, z, facing, glow, be);
    }

    void onUpdateBlock(UpdateBlockPacket packet) {
        int layer = packet.getDataLayer();
        if (layer < 0 || layer > 1 || packet.getBlockPosition() == null || packet.getDefinition() == null) return;
        Vector3i pos = packet.getBlockPosition();
        final int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        int runtimeId = packet.getDefinition().getRuntimeId();
        change(x >> 4, z >> 4, new Change(
                column -> storeChange(column, x, y, z, layer, runtimeId),
                (slot, shown) -> {
                    List<Packet<?>> after = new ArrayList<>();
                    BlockState state = applyChange(slot, shown, x, y, z, layer, runtimeId, after,
                            (pos2, state2) -> after.add(new ClientboundBlockUpdatePacket(pos2, state2)));
                    if (state != null) {
                        session.sendJava(new ClientboundBlockUpdatePacket(new BlockPos(x, y, z), state));
                        DebugStats.inc("world.blockUpdates");
                    }
                    // Companion packets follow the block update.
                    for (Packet<?> extra : after) session.sendJava(extra);
                }));
    }

    /** One column's changed blocks, per layer. */
    private record ColumnBlocks(List<BlockChangeEntry> standard, List<BlockChangeEntry> extra) {
    }

    /** Groups the changes by column so each column gets a single change. */
    void onUpdateSubChunkBlocks(UpdateSubChunkBlocksPacket packet) {
        // Insertion order keeps the columns in packet order.
        Map<Long, ColumnBlocks> byColumn = new LinkedHashMap<>();
        for (int layer = 0; layer < 2; layer++) {
            for (BlockChangeEntry entry : layer == 0 ? packet.getStandardBlocks() : packet.getExtraBlocks()) {
                if (entry.getDefinition() == null || entry.getPosition() == null) continue;
                ColumnBlocks blocks = byColumn.computeIfAbsent(
                        ChunkPos.pack(entry.getPosition().getX() >> 4, entry.getPosition().getZ() >> 4),
                        key -> new ColumnBlocks(new ArrayList<>(), new ArrayList<>()));
                (layer == 0 ? blocks.standard() : blocks.extra()).add(entry);
            }
        }
        for (var entry : byColumn.entrySet()) {
            ColumnBlocks blocks = entry.getValue();
            change(ChunkPos.getX(entry.getKey()), ChunkPos.getZ(entry.getKey()), new Change(
                    column -> {
                        for (int layer = 0; layer < 2; layer++) {
                            for (BlockChangeEntry block : layer == 0 ? blocks.standard() : blocks.extra()) {
                                Vector3i pos = block.getPosition();
                                storeChange(column, pos.getX(), pos.getY(), pos.getZ(), layer,
                                        block.getDefinition().getRuntimeId());
                            }
                        }
                    },
                    (slot, shown) -> showSubChunkBlocks(slot, shown, blocks)));
        }
    }

    /**
     * Applies one column's changes and sends one packet per section: a single block update for one change,
     * a section update otherwise. Companion packets follow the block packets.
     */
    private void showSubChunkBlocks(Slot slot, ChunkColumn shown, ColumnBlocks blocks) {
        Map<Long, Map<Short, BlockState>> bySection = new LinkedHashMap<>();
        List<Packet<?>> after = new ArrayList<>();
        // Neighbour changes use the same map, so they merge into the section packets, and a later
        // change to a position replaces an earlier one.
        BiConsumer<BlockPos, BlockState> put = (at, value) ->
                bySection.computeIfAbsent(SectionPos.asLong(at.getX() >> 4, at.getY() >> 4, at.getZ() >> 4),
                        key -> new LinkedHashMap<>()).put(SectionPos.sectionRelativePos(at), value);
        for (int layer = 0; layer < 2; layer++) {
            for (BlockChangeEntry entry : layer == 0 ? blocks.standard() : blocks.extra()) {
                Vector3i pos = entry.getPosition();
                BlockState state = applyChange(slot, shown, pos.getX(), pos.getY(), pos.getZ(), layer,
                        entry.getDefinition().getRuntimeId(), after, put);
                if (state != null) put.accept(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state);
            }
        }
        for (var entry : bySection.entrySet()) {
            Map<Short, BlockState> changes = entry.getValue();
            SectionPos sectionPos = SectionPos.of(entry.getKey());
            // One change in a section goes out as a plain block update.
            if (changes.size() == 1) {
                var only = changes.entrySet().iterator().next();
                session.sendJava(new ClientboundBlockUpdatePacket(
                        sectionPos.relativeToBlockPos(only.getKey().shortValue()), only.getValue()));
                continue;
            }
            // A fresh section from the factory carries only the changed states to the packet.
            LevelChunkSection scratch = new LevelChunkSection(factory);
            ShortOpenHashSet positions = new ShortOpenHashSet();
            for (var change : changes.entrySet()) {
                short packed = change.getKey();
                scratch.setBlockState(SectionPos.sectionRelativeX(packed), SectionPos.sectionRelativeY(packed),
                        SectionPos.sectionRelativeZ(packed), change.getValue(), false);
                positions.add(packed);
            }
            session.sendJava(new ClientboundSectionBlocksUpdatePacket(sectionPos, positions, scratch));
        }
        DebugStats.add("world.blockUpdates", bySection.size());
        for (Packet<?> packet : after) {
            session.sendJava(packet);
        }
    }

    /** Stores a change into a generation the client does not see; pending sections queue it. */
    private void storeChange(ChunkColumn column, int x, int y, int z, int layer, int runtimeId) {
        int index = dimension.bedrockIndex(y >> 4);
        if (index < 0) return;
        int local = BedrockSection.index(x, y, z);
        // Changes to a pending section are queued on the column.
        if (column.isPending(index)) {
            column.queue(index, new ChunkColumn.QueuedUpdate(layer, local, runtimeId));
            return;
        }
        int air = mappings.airRuntimeId;
        var section = column.section(index);
        if (section == null) {
            section = BedrockSection.air(air);
            column.sections[index] = section;
        }
        BlockTag before = mappings.tag(section.get(0, local, air));
        section.set(layer, local, runtimeId, air);
        // Like applyChange, a new layer-0 block kind drops the stored block entity.
        if (mappings.tag(section.get(0, local, air)) != before) column.blockEntities.remove(BlockPos.asLong(x, y, z));
    }

    /**
     * Applies one changed block to the generation the client sees: block entities, item frames, collision
     * data and vertical neighbours. Returns the Java state to send for the block, or {@code null} when
     * nothing is to be sent. Companion packets are added to {@code after}; changed vertical neighbours go to
     * {@code neighbours}.
     */
    private BlockState applyChange(Slot slot, ChunkColumn column, int x, int y, int z, int layer, int runtimeId,
            List<Packet<?>> after, BiConsumer<BlockPos, BlockState> neighbours) {
        int index = dimension.bedrockIndex(y >> 4);
        if (index < 0) return null;
        int local = BedrockSection.index(x, y, z);
        int air = mappings.airRuntimeId;
        var section = column.section(index);
        if (section == null) {
            section = BedrockSection.air(air);
            column.sections[index] = section;
        }
        // Read before the set so the vertical neighbours can be compared with the old and the new
        // state.
        BlockState oldCenter = column.javaStateAt(mappings, dimension, x, y, z);
        // Layer 0 is read before the change because set only returns the previous id of the layer
        // it writes.
        int previousLayer0 = section.get(0, local, air);
        BlockTag previousTag = mappings.tag(previousLayer0);
        int previous = section.set(layer, local, runtimeId, air);
        int layer0 = section.get(0, local, air);
        int layer1 = section.get(1, local, air);
        BlockTag tag = mappings.tag(layer0);
        long key = BlockPos.asLong(x, y, z);
        // A block entity belongs to the layer-0 block; a new kind of block drops the old data and
        // any item frame.
        if (previousTag != tag) {
            column.blockEntities.remove(key);
            if (previousTag == BlockTag.ITEM_FRAME) frames.remove(session, x, y, z);
        }
        NbtMap be = column.blockEntities.get(key);
        BlockState center = ChunkColumn.javaState(mappings, layer0, layer1, be, x, z);
        BlockState state = center;
        // States that depend on the blocks above and below are derived from them.
        if (VerticalStates.dependsOnNeighbours(state)) {
            BlockState aboveState = column.javaStateAt(mappings, dimension, x, y + 1, z);
            BlockState belowState = column.javaStateAt(mappings, dimension, x, y - 1, z);
            state = VerticalStates.derive(state, aboveState, belowState);
        }
        // An extra-layer change or a repeat of the same id does not re-place the frame.
        if (tag == BlockTag.ITEM_FRAME && layer == 0 && previous != runtimeId) {
            placeFrame(x, y, z, layer0, be);
        }
        boolean exactBefore = mappings.exactCollision(previousLayer0);
        boolean exactNow = mappings.exactCollision(layer0);
        if (exactBefore || exactNow) {
            // Only ever set here, never cleared. The full-column send in sendColumn is what clears
            // it.
            slot.collisionsSent |= exactNow;
            after.add(new ClientboundCustomPayloadPacket(new BlockCollisionPayload(x >> 4, z >> 4, false,
                    new long[] {key}, new int[] {exactNow ? mappings.global(layer0) : -1})));
        }
        if (be != null && tag.isBlockEntity()) {
            BlockEntityType<?> type = BlockEntityStates.typeOf(state);
            if (type != null) {
                BlockPos pos = new BlockPos(x, y, z);
                CompoundTag javaTag = BlockEntityTranslator.toJava(session, mappings, tag, state, be, pos);
                if (!javaTag.isEmpty()) after.add(JavaPackets.blockEntityData(pos, type, javaTag));
            }
        }
        // The un-derived centre states are compared; neighbours are only re-derived when the raw
        // state changed.
        if (oldCenter != center) {
            verticalNeighbour(column, x, y + 1, z, column.javaStateAt(mappings, dimension, x, y + 2, z), oldCenter, center, true, neighbours);
            verticalNeighbour(column, x, y - 1, z, column.javaStateAt(mappings, dimension, x, y - 2, z), oldCenter, center, false, neighbours);
        }
        // A running piston animation is not overwritten by air or a moving piston.
        if (keepsAnimation(key, state)) return null;
        return state;
    }

    /**
     * Re-derives a vertical neighbour of the changed cell with the old and the new cell state and reports it
     * when the result differs. {@code far} is the neighbour's other vertical neighbour.
     */
    private void verticalNeighbour(ChunkColumn column, int x, int y, int z, BlockState far,
            BlockState oldEdge, BlockState newEdge, boolean edgeIsBelow,
            BiConsumer<BlockPos, BlockState> neighbours) {
        int idx = dimension.bedrockIndex(y >> 4);
        if (idx < 0 || column.isPending(idx)) return;
        BlockState state = column.javaStateAt(mappings, dimension, x, y, z);
        if (!VerticalStates.dependsOnNeighbours(state)) return;
        // edgeIsBelow: the changed cell is below this neighbour and `far` is above it.
        BlockState before = edgeIsBelow
                ? VerticalStates.derive(state, far, oldEdge)
                : VerticalStates.derive(state, oldEdge, far);
        BlockState after = edgeIsBelow
                ? VerticalStates.derive(state, far, newEdge)
                : VerticalStates.derive(state, newEdge, far);
        if (before != after) neighbours.accept(new BlockPos(x, y, z), after);
    }

    void onBlockEntityData(BlockEntityDataPacket packet) {
        Vector3i pos = packet.getBlockPosition();
        NbtMap data = packet.getData();
        if (pos == null || data == null) return;
        DebugStats.inc("world.blockEntityUpdates");
        change(pos.getX() >> 4, pos.getZ() >> 4,
                blockEntityChange(pos.getX(), pos.getY(), pos.getZ(), data));
    }

    private Change blockEntityChange(int x, int y, int z, NbtMap data) {
        return new Change(column -> {
            if (dimension.bedrockIndex(y >> 4) >= 0) column.blockEntities.put(BlockPos.asLong(x, y, z), data);
        }, (slot, shown) -> showBlockEntity(shown, x, y, z, data));
    }

    /** Applies a block entity update to the generation the client sees and sends what changed. */
    private void showBlockEntity(ChunkColumn column, int x, int y, int z, NbtMap data) {
        int idx = dimension.bedrockIndex(y >> 4);
        if (idx < 0) return;
        long key = BlockPos.asLong(x, y, z);
        BlockState before = column.derivedStateAt(mappings, dimension, x, y, z);
        // The previous tag is kept so piston and bell transitions can be detected.
        NbtMap previous = column.blockEntities.put(key, data);
        int air = mappings.airRuntimeId;
        int layer0 = column.runtimeId(idx, 0, x, y, z, air);
        BlockTag tag = mappings.tag(layer0);
        if (tag == BlockTag.ITEM_FRAME) {
            if (frames.has(x, y, z)) frames.update(session, x, y, z, data);
            else placeFrame(x, y, z, layer0, data);
            return;
        }
        // Data on a block that takes no block entity is stored but sends nothing.
        if (!tag.isBlockEntity()) return;
        BlockPos pos = new BlockPos(x, y, z);
        if (tag == BlockTag.MOVING_BLOCK) {
            PistonMotionPayload motion = movingBlock(pos, data);
            if (motion != null) {
                session.sendJava(new ClientboundCustomPayloadPacket(motion));
                // Holds air and moving-piston updates at this block for 4 ticks while the motion
                // plays.
                animating.put(key, tick + PISTON_ANIMATION_TICKS);
            }
            return;
        }
        BlockState state = column.derivedStateAt(mappings, dimension, x, y, z);
        // Block entity data can change the derived state, so the block is resent only when it did.
        if (state != before) {
            session.sendJava(new ClientboundBlockUpdatePacket(pos, state));
        }
        BlockEntityType<?> type = BlockEntityStates.typeOf(state);
        if (type != null) {
            CompoundTag javaTag = BlockEntityTranslator.toJava(session, mappings, tag, state, data, pos);
            session.sendJava(JavaPackets.blockEntityData(pos, type, javaTag));
        }
        if (tag == BlockTag.PISTON) pistonArm(pos, state, previous, data);
        if (tag == BlockTag.BELL) bellRing(pos, state, previous, data);
    }

    /** Sends the Java bell ring event when "Ringing" turns on. */
    private void bellRing(BlockPos pos, BlockState base, NbtMap previous, NbtMap data) {
        // Only the rising edge of Ringing sends the event.
        boolean ringing = number(data.get("Ringing"), 0) != 0;
        boolean wasRinging = previous != null && number(previous.get("Ringing"), 0) != 0;
        if (!ringing || wasRinging) return;
        Direction direction = Direction.from2DDataValue(
                Math.floorMod(number(data.get("Direction"), 0), 4));
        session.sendJava(new ClientboundBlockEventPacket(
                pos, base.getBlock(), 1, direction.get3DDataValue()));
    }

    /**
     * Animates a piston arm from its state change: 1 (extending) moves the head out, 3 (retracting) after
     * 1 or 2 moves the piston back and removes the head.
     */
    private void pistonArm(BlockPos pos, BlockState base, NbtMap previous, NbtMap data) {
        // NewState is preferred, falling back to State.
        int before = previous == null ? 0 : number(previous.get("NewState"), number(previous.get("State"), 0));
        int now = number(data.get("NewState"), number(data.get("State"), 0));
        // A repeat of the same state, or a block that is not a facing piston, sends nothing.
        if (before == now || !base.hasProperty(BlockStateProperties.FACING)
                || !(base.is(Blocks.PISTON) || base.is(Blocks.STICKY_PISTON))) return;
        Direction facing = base.getValue(BlockStateProperties.FACING);
        PistonType type = base.is(Blocks.STICKY_PISTON) ? PistonType.STICKY : PistonType.DEFAULT;
        BlockState moving = Blocks.MOVING_PISTON.defaultBlockState()
                .setValue(MovingPistonBlock.FACING, facing)
                .setValue(MovingPistonBlock.TYPE, type);
        BlockPos head = pos.relative(facing);
        if (now == 1) {
            BlockState headState = Blocks.PISTON_HEAD.defaultBlockState()
                    .setValue(BlockStateProperties.FACING, facing)
                    .setValue(BlockStateProperties.PISTON_TYPE, type);
            session.sendJava(new ClientboundBlockUpdatePacket(head, moving));
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new PistonMotionPayload(head, headState, facing, true, true)));
            // The head position is held so that the air sent by the server during extension does
            // not interrupt it.
            animating.put(head.asLong(), tick + PISTON_ANIMATION_TICKS);
            DebugStats.inc("world.pistonExtends");
        } else if (now == 3 && (before == 1 || before == 2)) {
            BlockState retracted = base.getBlock().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, facing);
            animating.remove(head.asLong());
            session.sendJava(new ClientboundBlockUpdatePacket(pos, moving));
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new PistonMotionPayload(pos, retracted, facing, false, true)));
            // Air is sent only when the client's mirror still shows the head, so an unrelated
            // block there is left alone.
            if (javaBlockAt(head.getX(), head.getY(), head.getZ()).is(Blocks.PISTON_HEAD)) {
                session.sendJava(new ClientboundBlockUpdatePacket(head, Blocks.AIR.defaultBlockState()));
            }
            DebugStats.inc("world.pistonRetracts");
        }
    }

    /** Motion payload for a moving block entity, or null when the moved block is unknown or air. */
    private PistonMotionPayload movingBlock(BlockPos pos, NbtMap be) {
        NbtMap moving = be.getCompound("movingBlock", NbtMap.EMPTY);
        int runtime = mappings.runtimeId(moving);
        // Integer.MIN_VALUE is the mappings' marker for an unknown block.
        if (runtime == Integer.MIN_VALUE) return null;
        BlockState movedState = mappings.java(runtime);
        // Water in the extra layer makes the moved block waterlogged.
        NbtMap extra = be.getCompound("movingBlockExtra", NbtMap.EMPTY);
        if (!extra.isEmpty()) {
            int extraRuntime = mappings.runtimeId(extra);
            if (extraRuntime != Integer.MIN_VALUE && mappings.tag(extraRuntime) == BlockTag.WATER) {
                BlockState waterlogged = mappings.data.waterlogged(movedState);
                if (waterlogged != null) movedState = waterlogged;
            }
        }
        if (movedState.isAir()) return null;
        int px = number(be.get("pistonPosX"), pos.getX());
        int py = number(be.get("pistonPosY"), pos.getY());
        int pz = number(be.get("pistonPosZ"), pos.getZ());
        boolean extending = number(be.get("expanding"), 1) != 0;
        // The expanding flag defaults to extending when absent.
        return new PistonMotionPayload(pos, movedState, pistonFacing(pos, px, py, pz), extending, false);
    }

    /** The piston's facing, or a direction guessed from the piston towards the block when it is not known. */
    private Direction pistonFacing(BlockPos pos, int px, int py, int pz) {
        BlockState piston = javaBlockAt(px, py, pz);
        if (!piston.is(Blocks.PISTON) && !piston.is(Blocks.STICKY_PISTON)
                || !piston.hasProperty(BlockStateProperties.FACING)) {
            DebugStats.inc("world.pistonFacingGuessed");
            // Ties resolve towards UP, including when the block and the piston share a position.
            return Direction.getNearest(pos.getX() - px, pos.getY() - py, pos.getZ() - pz, Direction.UP);
        }
        return piston.getValue(BlockStateProperties.FACING);
    }

    private static int number(Object value, int fallback) {
        return value instanceof Number n ? n.intValue() : fallback;
    }

    void onBlockEvent(BlockEventPacket packet) {
        Vector3i pos = packet.getBlockPosition();
        if (pos == null) return;
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        if (isLoaded(chunkX, chunkZ)) {
            blockEvent(packet, pos);
            return;
        }
        withColumn(chunkX, chunkZ, () -> {
            // Re-checked after the queued work; if the column is still not shown, the event is
            // dropped.
            if (isLoaded(chunkX, chunkZ)) blockEvent(packet, pos);
        });
    }

    /** Forwards a Bedrock block event as its Java equivalent; others are counted and logged once. */
    private void blockEvent(BlockEventPacket packet, Vector3i pos) {
        int runtime = bedrockBlockAt(pos.getX(), pos.getY(), pos.getZ(), 0);
        BlockTag tag = mappings.tag(runtime);
        BlockState state = javaBlockAt(pos.getX(), pos.getY(), pos.getZ());
        BlockPos blockPos = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        switch (tag) {
            case CHEST, TRAPPED_CHEST, ENDER_CHEST, SHULKER_BOX -> {
                if (packet.getEventType() == 1) {
                    // Event data is clamped to 0 to 255.
                    session.sendJava(new ClientboundBlockEventPacket(
                            blockPos, state.getBlock(), 1, Math.max(0, Math.min(255, packet.getEventData()))));
                }
            }
            case MOB_SPAWNER, END_GATEWAY -> {
                if (packet.getEventType() == 1) {
                    session.sendJava(new ClientboundBlockEventPacket(blockPos, state.getBlock(), 1, 0));
                }
            }
            case BELL ->
                session.sendJava(new ClientboundBlockEventPacket(
                        blockPos, state.getBlock(), 1,
                        Direction.from2DDataValue(Math.floorMod(packet.getEventData(), 4)).get3DDataValue()));
            case NOTE_BLOCK ->
                noteBlockPlayed(pos.getX(), pos.getY(), pos.getZ(), packet.getEventType(), packet.getEventData());
            default -> {
                DebugStats.inc("world.unhandledBlockEvents");
                WorldLog.once("blockEvent:" + tag, "No Java equivalent for Bedrock block event {} on {}",
                        packet.getEventType(), mappings.name(runtime));
            }
        }
    }

    /** Shows the note particle and stores the played note in the note block's block entity. */
    private void noteBlockPlayed(int x, int y, int z, int instrument, int note) {
        // Notes outside 0 to 24 are ignored. The particle colour is note / 24, so 12 gives 0.5.
        if (note < 0 || note > 24) return;
        // Instruments outside 0 to 19 show no particle, but the note is still stored.
        if (instrument >= 0 && instrument < 20) {
            session.sendJava(new ClientboundLevelParticlesPacket(ParticleTypes.NOTE, false, false,
                    x + 0.5, y + 1.2, z + 0.5, note / 24.0f, 0, 0, 1, 0));
        }
        // Skip the update when the stored note already matches.
        NbtMap be = blockEntity(x, y, z);
        if (be != null && number(be.get("note"), -1) == note) return;
        // A Music block entity is created when none exists yet.
        NbtMap tuned = (be == null ? NbtMap.builder().putString("id", "Music").putInt("x", x).putInt("y", y)
                .putInt("z", z) : be.toBuilder()).putByte("note", (byte) note).build();
        change(x >> 4, z >> 4, blockEntityChange(x, y, z, tuned));
    }

    void onClientTick() {
        tick++;
        // The server-move origin lasts 40 ticks unless the player catches up sooner.
        if (serverMoveOrigin && tick > serverMoveUntilTick) serverMoveOrigin = false;
        if (!animating.isEmpty()) {
            // Entries expire once tick passes their end tick.
            animating.long2LongEntrySet().removeIf(entry -> entry.getLongValue() < tick);
        }
        // More than 40 ticks after the first queued request without a spawn status, requests are
        // sent anyway.
        if (!spawned && firstQueuedTick >= 0 && tick - firstQueuedTick > SPAWN_FALLBACK_TICKS) {
            Talrorix.LOG.debug("No PlayStatus PLAYER_SPAWN yet; sending sub-chunk requests anyway");
            spawned = true;
        }
        checkTimeouts();
        flushRequests();
        blobs.flush(session);
    }

    /** Whether an update at {@code key} is held back while a piston animation runs there. */
    private boolean keepsAnimation(long key, BlockState state) {
        if (animating.isEmpty() || !animating.containsKey(key)) return false;
        // Air or a moving piston arriving during the 4-tick hold is suppressed so it does not cut
        // the client's animation short.
        if (tick <= animating.get(key) && (state.isAir() || state.is(Blocks.MOVING_PISTON))) {
            DebugStats.inc("world.pistonUpdatesHeld");
            return true;
        }
        // Any other state, or any update after the hold expired, ends the hold at once.
        animating.remove(key);
        return false;
    }

    BlobCache blobCache() {
        return blobs;
    }
}
