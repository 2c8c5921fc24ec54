package dev.talrorix.translate.join;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.ServerTarget;
import dev.talrorix.session.TalrorixSession;

import io.netty.util.ReferenceCountUtil;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.DimensionType;

import org.cloudburstmc.protocol.bedrock.data.definitions.DimensionDefinition;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.DimensionDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;

/**
 * The bookkeeping of a session's join and dimension-change phases: the values the player is spawned with, the data
 * gathered from the Bedrock handshake and the waits both phases condition on.
 */
public final class JoinState {

    /** The client's default eye height. */
    public static final float EYE_HEIGHT = 1.62001F;

    /**
     * The highest chunk radius a server grant is clamped to. The player's own request is reported by {@link #chunkRadius()} as-is until the
     * first radius update lands.
     */
    public static final int MAX_SERVER_CHUNK_RADIUS = 96;

    // The per-session identity carriers seeded from StartGamePacket.
    /** The player's runtime entity id on the Bedrock side. */
    long runtimeId;
    /** The entity's unique id on the Bedrock side. */
    long uniqueId;
    // The dimension the client is currently treated as being in, a Bedrock id.
    int dimension = Dimensions.OVERWORLD;
    /**
     * Kept in step with dimension: startGame derives it from the normalized id.
     */
    ResourceKey<Level> levelKey = Level.OVERWORLD;
    // The player's spawn values, taken from StartGamePacket.
    GameType gameType = GameType.SURVIVAL;
    /**
     * Kept so the player's game type can be derived against the level's when converted to Java.
     */
    org.cloudburstmc.protocol.bedrock.data.GameType levelGameType =
            org.cloudburstmc.protocol.bedrock.data.GameType.SURVIVAL;
    // Whether the server's world still uses the legacy overworld height, detected from StartGamePacket's vanilla version.
    boolean legacyOverworld;
    /** The overworld range in Bedrock coordinates, or {@code null} while none is known; only the overworld may be resized. */
    int[] overworldBedrockRange;
    /** The overworld range the client is actually told, in Java coordinates, or {@code null} while none is known. */
    int[] overworldJavaRange;
    // The requested radius; the server's update overrides it.
    int requestedRadius = 12;
    // The radius the server granted, or -1 until the first update.
    int chunkRadius = -1;
    // The server's custom biomes by Bedrock id.
    final Map<Integer, CustomBiomes.Entry> customBiomes = new LinkedHashMap<>();
    // How many of those biomes have been sent.
    int customBiomesSent;
    // Whether the biome definition list has arrived.
    boolean biomesReceived;
    // Set once the bounded biome wait has expired.
    boolean biomeWaitOver;
    // Whether a StartGamePacket has been seen.
    boolean spawnSeen;
    // Packets with biome data that arrived before the biome definition list.
    final Set<BedrockPacket> earlyBiomes =
            Collections.newSetFromMap(new IdentityHashMap<>());

    // Handshake progress flags.
    boolean loginFinishedSent;
    /**
     * Set as the configuration handshake progresses.
     */
    boolean configStarted;
    boolean knownPacksAnswered;
    boolean negotiated;
    boolean registriesSent;
    boolean modulesReady;
    // Whether the configuration finish has been sent.
    boolean finishSent;
    /** Whether packets go straight through. */
    boolean play;

    // Gates.
    /** Bedrock packets buffered until play starts. */
    final ArrayDeque<BedrockPacket> queue = new ArrayDeque<>();
    /** Whether the spawn has been received. */
    boolean spawnReceived;
    /** Whether a radius update has been received. */
    boolean radiusReceived;
    // Set once the bounded radius wait has expired.
    boolean radiusWaitOver;
    // Whether the player has been initialized.
    boolean initialized;
    /** Whether the Java client reported it has loaded. */
    boolean clientLoaded;
    // The play-phase ping map: our ping id mapped to the sending time.
    final Int2LongOpenHashMap pings = new Int2LongOpenHashMap();
    // The next ping id; wraps back to 1 before reaching 1_095_827_456.
    int nextPingId = 1;
    // Deferred acknowledgement completions in receive order.
    final ArrayDeque<AckEntry> ackQueue = new ArrayDeque<>();
    // The dimension change in progress, or null.
    DimensionChange change;
    /** The pending module setup. */
    CompletableFuture<Void> modules;
    /** The pending transfer target, or null. */
    ServerTarget transferTarget;
    /**
     * The dimension the client is currently treated as being in, a Bedrock id.
     */
    public int dimension() {
        return dimension;
    }

    public long runtimeId() {
        return runtimeId;
    }

    public long uniqueId() {
        return uniqueId;
    }

    public ResourceKey<Level> levelKey() {
        return levelKey;
    }

    /**
     * The dimension type of the client's current dimension.
     */
    public ResourceKey<DimensionType> dimensionTypeKey() {
        return Dimensions.typeKey(dimension);
    }

    /**
     * The current dimension's build range as Java coordinates.
     */
    public int javaMinY() {
        return javaRange(dimension)[0];
    }

    public int javaHeight() {
        return javaRange(dimension)[1];
    }

    /**
     * The current dimension's build range in Bedrock coordinates.
     */
    public int bedrockMinY() {
        return bedrockRange(dimension)[0];
    }

    public int bedrockMaxY() {
        return bedrockRange(dimension)[1];
    }

    /**
     * The build range of a dimension in Bedrock coordinates, honoring the overworld sizes announced by the server.
     */
    public int[] bedrockRange(final int bedrockDimension) {
        if (
            Dimensions.normalize(bedrockDimension) == Dimensions.OVERWORLD &&
            overworldBedrockRange != null
        ) {
            // A copy, so callers cannot alter the stored range. Normalizing lets any alias of the
            // overworld id pick up the resized range.
            return overworldBedrockRange.clone();
        }
        return Dimensions.bedrockRange(bedrockDimension, legacyOverworld);
    }

    /**
     * The build range of a dimension in Java coordinates, honoring the overworld sizes announced by the server.
     */
    public int[] javaRange(final int bedrockDimension) {
        if (
            Dimensions.normalize(bedrockDimension) == Dimensions.OVERWORLD &&
            overworldJavaRange != null
        ) {
            // Copied for the same reason as the Bedrock range.
            return overworldJavaRange.clone();
        }
        return Dimensions.javaRange(bedrockDimension);
    }

    public GameType gameType() {
        return gameType;
    }

    /**
     * The radius the client should treat as delivered: the server's grant once it speaks, clamped to what the server will deliver, the
     * request before.
     */
    public int chunkRadius() {
        // A radius of 0 or -1 falls back to the player's request, which is not clamped. A grant of
        // 128 reads as 96, and a grant of 1 reads as 2.
        return chunkRadius > 0 ? serverChunkRadius(chunkRadius) : requestedRadius;
    }

    /**
     * What a server send of the given radius is interpreted as: clamped between 2 and {@link #MAX_SERVER_CHUNK_RADIUS}.
     */
    public static int serverChunkRadius(final int radius) {
        // The int arguments widen to Math.clamp's long overload, which returns an int within the
        // bounds.
        return Math.clamp(radius, 2, MAX_SERVER_CHUNK_RADIUS);
    }

    public boolean isPlay() {
        return play;
    }

    public boolean finishSent() {
        return finishSent;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Whether the client is currently switching dimensions.
     */
    public boolean isChangingDimension() {
        return change != null;
    }

    /**
     * The loading-screen id the destination chunks are announced with, or null when the destination sends none.
     */
    public Integer loadingScreenId() {
        // Null both when no change is in progress and when the destination sends no loading-screen
        // id.
        return change == null ? null : change.loadingScreenId;
    }

    /**
     * The server's custom biomes by Bedrock id.
     */
    public Map<Integer, CustomBiomes.Entry> customBiomes() {
        // A read-only view: it reflects later additions and keeps insertion order.
        return java.util.Collections.unmodifiableMap(customBiomes);
    }

    public Optional<ResourceKey<Biome>> customBiome(final int bedrockId) {
        final var entry = customBiomes.get(bedrockId);

        return entry == null ? Optional.empty() : Optional.of(entry.key());
    }

    /**
     * The pending transfer target, or null.
     */
    public ServerTarget transferTarget() {
        return transferTarget;
    }

    /**
     * The spawn info a respawn sends, rebuilt from the join state for the current dimension: the dimension type, the
     * level key and, once a start game has arrived, the seed and the flat flag.
     */
    public CommonPlayerSpawnInfo spawnInfo(
        final RegistryAccess registries,
        final StartGamePacket startGame
    ) {
        return spawnInfo(registries, startGame, this.levelKey, this.dimension);
    }

    /**
     * The spawn info for the given destination.
     */
    CommonPlayerSpawnInfo spawnInfo(
        final RegistryAccess registries,
        final StartGamePacket startGame,
        final ResourceKey<Level> levelKey,
        final int dimension
    ) {
        final Holder<DimensionType> type = registries
            .lookupOrThrow(Registries.DIMENSION_TYPE)
            .getOrThrow(Dimensions.typeKey(dimension));
        final long seed = startGame == null ? 0L : BiomeManager.obfuscateSeed(startGame.getSeed());
        // Only generator id 2 marks the world as flat.
        final boolean flat = startGame != null && startGame.getGeneratorId() == 2;

        // Sent with no previous game type, debug off, no last death location and a portal cooldown
        // of 0.
        return new CommonPlayerSpawnInfo(
            type,
            levelKey,
            seed,
            this.gameType,
            Optional.empty(),
            false,
            flat,
            Optional.empty(),
            0,
            Dimensions.seaLevel(dimension)
        );
    }

    /**
     * Seeds the carriers and spawn values from the {@code StartGamePacket}.
     */
    void startGame(final StartGamePacket packet) {
        this.runtimeId = packet.getRuntimeEntityId();
        this.uniqueId = packet.getUniqueEntityId();
        this.levelGameType = packet.getLevelGameType();
        this.gameType = GameTypes.toJava(packet.getPlayerGameType(), this.levelGameType);
        // Normalized before the level key is derived from it, so both fields name the same
        // dimension.
        this.dimension = Dimensions.normalize(packet.getDimensionId());
        this.levelKey = Dimensions.levelKey(this.dimension);
        // A legacy-height world gets the 0..256 overworld range unless one is already known.
        this.legacyOverworld = Dimensions.isLegacyHeight(packet.getVanillaVersion());

        // Only applies while no range is known, so a range already recorded from dimension data
        // takes priority. Both coordinate systems get 0..256 together.
        if (this.legacyOverworld && this.overworldBedrockRange == null) {
            this.overworldBedrockRange = new int[] { 0, 256 };
            this.overworldJavaRange = new int[] { 0, 256 };
        }
    }

    /**
     * Records the overworld's build range from the server's dimension data. Unusable ranges are ignored, and only the overworld may be
     * resized; the other dimensions keep their default ranges.
     */
    void dimensionData(final DimensionDataPacket packet) {
        for (final var definition : packet.getDefinitions()) {
            // Both the namespaced and the bare overworld id are accepted.
            if (!"minecraft:overworld".equals(definition.getId()) && !"overworld".equals(definition.getId())) {
                Talrorix.LOG.debug(
                    "Ignoring the definition of Bedrock dimension {}: only the overworld can be resized",
                    definition.getId()
                );
                continue;
            }

            final var range = Dimensions.definitionRange(definition);

            if (range == null) {
                Talrorix.LOG.warn(
                    "Ignoring an unusable overworld range from the server: min {} max {}",
                    definition.getMinimumHeight(),
                    definition.getMaximumHeight()
                );

                DebugStats.inc("bridge.badDimensionData");

                continue;
            }

            // Both ranges are replaced together so they stay in sync. A later overworld definition
            // in the same packet overrides an earlier one.
            this.overworldBedrockRange = range;
            this.overworldJavaRange = Dimensions.javaCompatible(range[0], range[1]);

            DebugStats.note("bridge.overworldRange", range[0] + ".." + range[1]);
        }
    }

    /**
     * Whether the overworld's Java range differs from the default of minimum -64 and height 384.
     */
    boolean overworldResized() {
        // A range of minimum -64 and height 384 counts as not resized, as does no range at all.
        return (
            overworldJavaRange != null &&
            (overworldJavaRange[0] != -64 || overworldJavaRange[1] != 384)
        );
    }

    /**
     * The next ping id, wrapping back to 1 at the upper bound.
     */
    int nextPingId() {
        // Ids run from 1 to 1_095_827_455 and are never 0 or negative.
        final int id = this.nextPingId++;
        if (this.nextPingId >= TalrorixSession.BARRIER_ID_BASE) {
            this.nextPingId = 1;
        }
        return id;
    }

    /**
     * Buffers a packet for the play start, retaining it for as long as it waits.
     */
    void enqueue(final BedrockPacket packet) {
        // The queue owns this extra reference until pollQueue hands it to a caller or releaseQueue
        // drops it.
        ReferenceCountUtil.retain(packet);
        // ArrayDeque is not thread-safe, so every access goes through the queue's own monitor.
        synchronized (this.queue) {
            this.queue.add(packet);
        }
    }

    /**
     * Drains the next buffered packet in arrival order, handing its retained reference to the caller; null once the buffer is empty.
     */
    BedrockPacket pollQueue() {
        synchronized (this.queue) {
            return this.queue.poll();
        }
    }

    /**
     * Releases every buffered packet that will never be drained.
     */
    void releaseQueue() {
        BedrockPacket packet;

        // Each drained packet drops the reference taken in enqueue, leaving the buffer empty.
        while ((packet = pollQueue()) != null) {
            ReferenceCountUtil.release(packet);
        }
    }

    /**
     * A Java acknowledgement completion deferred until it is released.
     */
    static final class AckEntry {

        final long timestamp;
        final Runnable task;
        /**
         * Set when the completion is let go, while the entry keeps its receive-order place in the
         * queue.
         */
        boolean released;

        AckEntry(final long timestamp, final Runnable task) {
            this.timestamp = timestamp;
            this.task = task;
        }
    }

    /**
     * A dimension switch in progress.
     */
    static final class DimensionChange {

        /** The destination's loading-screen id, or null. */
        final Integer loadingScreenId;
        /** Whether the loading start has been sent. */
        boolean loadStartSent;

        DimensionChange(final Integer loadingScreenId) {
            this.loadingScreenId = loadingScreenId;
        }
    }
}
