package dev.talrorix.translate.join;

import com.mojang.authlib.GameProfile;

import dev.talrorix.Talrorix;
import dev.talrorix.account.Account;
import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.ServerTarget;
import dev.talrorix.translate.Modules;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.world.WorldState;

import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ServerboundClientInformationPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundPongPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.network.protocol.configuration.ClientboundSelectKnownPacks;
import net.minecraft.network.protocol.configuration.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerboundSelectKnownPacks;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ServerboundConfigurationAcknowledgedPacket;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;
import net.minecraft.network.protocol.ping.ServerboundPingRequestPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.world.flag.FeatureFlags;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.ExperimentData;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.ServerboundLoadingScreenPacketType;
import org.cloudburstmc.protocol.bedrock.data.TransferPlayerUIOptions;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.BiomeDefinitionListPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChunkRadiusUpdatedPacket;
import org.cloudburstmc.protocol.bedrock.packet.DimensionDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.DisconnectPacket;
import org.cloudburstmc.protocol.bedrock.packet.EmoteListPacket;
import org.cloudburstmc.protocol.bedrock.packet.InteractPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.cloudburstmc.protocol.bedrock.packet.RequestChunkRadiusPacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundLoadingScreenPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetLocalPlayerAsInitializedPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.TransferPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdatePlayerGameTypePacket;

/**
 * Brings a Bedrock connection through the Java login and configuration phases into a
 * live bridged session.
 *
 * <ol>
 *   <li>The Java client logs in; {@code LoginFinished} goes out once both its
 *       {@code Hello} and the server's {@code StartGame} are known.</li>
 *   <li>Bedrock packets that arrive before play are queued in arrival order.</li>
 *   <li>The configuration phase sends the brand, the enabled features and the known
 *       packs, and lets translator modules prepare.</li>
 *   <li>Once the client answers {@code SelectKnownPacks}, the Java registry data goes
 *       out, including the server's custom biomes.</li>
 *   <li>Configuration finishes when registries and modules are ready and the biome
 *       definitions have arrived or the wait for them is over. On the client's
 *       {@code FinishConfiguration} the login burst is sent and the queue is
 *       replayed.</li>
 * </ol>
 */
public final class JoinController {
    /** Factor applied to a Bedrock latency timestamp when it is echoed back to the server. */
    public static final long LATENCY_ECHO_MULTIPLIER = 1_000_000L;
    /** How long configuration waits for biome definitions before finishing without them, in ms. */
    static final long BIOME_WAIT_MS = 10_000L;
    /**
     * After an early PLAYER_SPAWN, the biome wait ends this long afterwards. Whichever of this
     * timer and BIOME_WAIT_MS fires first ends the wait.
     */
    static final long BIOME_GRACE_AFTER_SPAWN_MS = 1_500L;
    /** How long translator modules may hold the configuration phase, in seconds. */
    static final long MODULE_WAIT_S = 30L;
    /** How long we wait for Bedrock to confirm the accepted chunk radius, in ms. */
    static final long RADIUS_WAIT_MS = 5_000L;
    /** How long we wait for Bedrock to acknowledge a dimension change, in ms. */
    static final long DIMENSION_ACK_WAIT_MS = 10_000L;
    /**
     * How long a held server latency beacon waits for the chunks around the player, in
     * ms; also the longest wait for a held motion task.
     */
    static final long LATENCY_CHUNK_WAIT_MS = 3_000L;
    /** Margin kept between the server's rewind window and our longest wait, in ms. */
    static final long MOTION_HISTORY_MARGIN_MS = 250L;
    /**
     * Announced at spawn only when the Bedrock connection reports no emote pieces of its own,
     * meaning null.
     */
    static final List<UUID> DEFAULT_EMOTES = List.of(
            UUID.fromString("4c8ae710-df2e-47cd-814d-cc7bf21a3d67"),
            UUID.fromString("9a469a61-c83b-4ba9-b507-bdbe64430582"),
            UUID.fromString("17428c4c-3813-4ea1-b3a9-d6a32f83afca"),
            UUID.fromString("ce5c0300-7f03-455d-aaf1-352e4927b54d"));
    /**
     * Every delayed join task goes through this hook via later(). It is static and volatile, so a
     * replacement applies to all sessions and threads.
     */
    static volatile Timers timers = JoinController::schedule;
    /**
     * hold() relies on this hook either running the task synchronously or calling it later on the
     * session thread.
     */
    static volatile ChunkBarrier chunkBarrier =
            (session, task) -> session.state(WorldState.class).whenPlayerChunksSettled(task);
    /**
     * Process-wide, so each one-time message is logged once per process, not once per session.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private JoinController() {}

    /**
     * Schedules a task after a delay. The default implementation is schedule() below.
     */
    interface Timers {
        void schedule(TalrorixSession session, long delayMs, Runnable task);
    }

    /**
     * Runs the task once the player's chunks have settled, possibly immediately.
     */
    interface ChunkBarrier {
        void whenSettled(TalrorixSession session, Runnable task);
    }

    /** Performs a bridge transfer on the Java side of the session. */
    public interface TransferHandler {
        void transfer(TalrorixSession session, ServerTarget target);

        /** Performs a transfer with the server's transfer UI options. */
        default void transfer(TalrorixSession from, ServerTarget to, TransferPlayerUIOptions options) {
            // Implementations that do not override this method lose the UI options.
            transfer(from, to);
        }
    }

    private static JoinState state(TalrorixSession session) {
        return session.state(JoinState.class);
    }

    private static JavaPeer peer(TalrorixSession session) {
        return session.state(JavaPeer.class);
    }

    // The join flow as a whole
    // =================================================================================

    /** Records the Java view distance before login so the first Bedrock radius can be clamped. */
    public static void prepare(TalrorixSession session, int viewDistance) {
        state(session).requestedRadius = chunkRadius(viewDistance);
    }

    /** The bridged chunk radius for a client view distance. */
    static int chunkRadius(int viewDistance) {
        // Worked example: a view distance of 32 gives 28, 1 gives 2, and 12 stays 12.
        return Math.clamp(viewDistance, 2, BedrockVersion.MAX_CHUNK_RADIUS);
    }

    /**
     * One Bedrock packet: queued while the Java client is still logging in, otherwise
     * handed to the connection translator.
     */
    public static void onBedrock(TalrorixSession session, BedrockPacket packet) {
        if (session.isClosed()) {
            return;
        }
        JoinState state = state(session);
        // StartGame is handled ahead of the play check, so it is never queued or dispatched. Any
        // StartGame after the first is only counted, even during play.
        if (packet instanceof StartGamePacket startGame) {
            if (session.startGame() == null) {
                startGame(session, state, startGame);
            } else {
                DebugStats.inc("bridge.repeatedStartGame");
            }
            return;
        }
        if (state.play) {
            session.dispatchBedrock(packet);
            return;
        }

        switch (packet) {
            // Before play, a server latency beacon is echoed at once rather than queued or held
            // for chunks.
            case NetworkStackLatencyPacket latency -> {
                if (latency.isFromServer()) {
                    echoLatency(session, latency.getTimestamp());
                }
                return;
            }
            case DisconnectPacket disconnect -> {
                disconnect(session, disconnect);
                return;
            }
            case TransferPacket transfer -> {
                transfer(session, transfer);
                return;
            }
            // No return here: after the grace timer is armed, the spawn status is still queued so
            // that playStatus sees it in play.
            case PlayStatusPacket status when status.getStatus() == PlayStatusPacket.Status.PLAYER_SPAWN -> {
                if (!state.spawnSeen) {
                    state.spawnSeen = true;
                    later(session, BIOME_GRACE_AFTER_SPAWN_MS, () -> endBiomeWait(session));
                }
            }
            // Statuses other than spawn and login success end the session even before
            // play, so they become a readable disconnect right away.
            case PlayStatusPacket status when status.getStatus() != null
                    && status.getStatus() != PlayStatusPacket.Status.LOGIN_SUCCESS ->
                    {
                        playStatus(session, status);
                        return;
                    }
            // Dimension data is never queued. Before the registry data is built it feeds into it;
            // afterwards it is only counted.
            case DimensionDataPacket data -> {
                if (!state.registriesSent) {
                    state.dimensionData(data);
                } else {
                    lateDimensionData(session, data);
                }
                return;
            }
            case BiomeDefinitionListPacket biomes -> {
                biomeDefinitions(session, state, biomes);
                // The list is remembered so that biomeDefinitionsInPlay can recognise it when it
                // is replayed from the queue and skip it.
                state.earlyBiomes.add(biomes);
                // falls through: it is still queued for dispatch in play
            }
            // The radius is recorded now and also queued, so chunkRadius runs again for it in play
            // and can trigger the spawn.
            case ChunkRadiusUpdatedPacket radius -> {
                state.chunkRadius = radius.getRadius();
                state.radiusReceived = true;
            }

            default -> {
            }
        }
        state.enqueue(packet);
        DebugStats.inc("bridge.queued");
        if (session.isClosed()) {
            // The stream went dead between the check above and the enqueue; once
            // the session has started closing, the only actor that could still
            // drain the queue is us.
            state.releaseQueue();
        }
    }

    /**
     * Records the server's {@code StartGame} and leaves the queue untouched. Nothing
     * translates yet — that happens in {@link #enterPlay}, once the Java client has
     * reached the play phase. Then either starts the configuration phase or tries to
     * finish the Java login.
     */
    private static void startGame(TalrorixSession session, JoinState state, StartGamePacket packet) {
        // The StartGame is stored on the session first, because tryLoginFinished and
        // startConfiguration read it from there.
        session.startGame(packet);
        state.startGame(packet);
        DebugStats.note("bridge.bedrockEngine", packet.getServerEngine() == null ? "" : packet.getServerEngine());
        // The radius to request follows the Java client's view distance when it is
        // already known.
        ClientInformation info = peer(session).information;
        // Without client information, the radius already recorded by prepare() is clamped again,
        // which leaves an in-range value unchanged.
        state.requestedRadius = chunkRadius(info != null ? info.viewDistance() : state.requestedRadius);
        // Tell the server the loading screen is up, and give the biome definitions a
        // limited time to arrive.
        session.sendBedrock(loadingScreen(ServerboundLoadingScreenPacketType.START_LOADING_SCREEN, null));
        later(session, BIOME_WAIT_MS, () -> endBiomeWait(session));

        JavaPeer peer = peer(session);
        // This covers a client that acknowledged login before StartGame arrived. Otherwise
        // LoginFinished is attempted, which does nothing unless the clientbound side is still in
        // login.
        if (peer.serverbound == JavaPhase.CONFIGURATION && !peer.reconfiguring) {
            startConfiguration(session);
        } else {
            tryLoginFinished(session);
        }
    }

    /** One Java packet: a login step, or one bridged client packet. */
    public static void onJava(TalrorixSession session, Packet<?> packet) {
        if (session.isClosed()) {
            return;
        }
        JavaPeer peer = peer(session);
        switch (peer.serverbound) {
            case HANDSHAKE -> {
                if (packet instanceof ClientIntentionPacket) {
                    peer.serverbound = JavaPhase.LOGIN;
                }
            }
            case LOGIN -> {
                if (packet instanceof ServerboundHelloPacket hello) {
                    peer.name = hello.name();
                    peer.profileId = hello.profileId();
                    tryLoginFinished(session);
                } else if (packet instanceof ServerboundLoginAcknowledgedPacket) {
                    peer.serverbound = JavaPhase.CONFIGURATION;
                    if (session.startGame() != null) {
                        startConfiguration(session);
                    }
                }
            }
            case CONFIGURATION -> configurationPacket(session, peer, packet);
            case PLAY -> {
                if (packet instanceof ServerboundConfigurationAcknowledgedPacket) {
                    peer.serverbound = JavaPhase.CONFIGURATION;
                    peer.reconfiguring = false;
                    if (session.startGame() != null) {
                        startConfiguration(session);
                    }
                } else if (state(session).play) {
                    session.dispatchJava(packet);
                } else {
                    DebugStats.inc("bridge.droppedEarlyJava");
                }
            }
            default -> {
            }
        }
    }

    private static void configurationPacket(TalrorixSession session, JavaPeer peer, Packet<?> packet) {
        switch (packet) {
            case ServerboundClientInformationPacket info -> peer.information = info.information();
            case ServerboundSelectKnownPacks known -> {
                JoinState state = state(session);
                // Whether the client knows the core pack decides how the registry data
                // is sent.
                state.negotiated = known.knownPacks().equals(List.of(JavaRegistries.CORE));
                state.knownPacksAnswered = true;
                trySendRegistries(session);
            }
            case ServerboundFinishConfigurationPacket finish -> {
                // The serverbound side moves to play even for an unexpected finish. Its later
                // packets are then dropped until play begins.
                peer.serverbound = JavaPhase.PLAY;
                if (state(session).finishSent) {
                    enterPlay(session);
                } else {
                    DebugStats.inc("bridge.foreignFinish");
                }
            }
            case ServerboundResourcePackPacket pack -> session.dispatchJava(pack);
            // Pongs with ids from this value up are passed on to the session.
            case ServerboundPongPacket pong when pong.getId() >= TalrorixSession.BARRIER_ID_BASE -> session.dispatchJava(pong);
            // Other custom payloads, like anything else not matched above, are dropped during
            // configuration.
            case ServerboundCustomPayloadPacket payload
                    when payload.payload() instanceof TalrorixPayload ->
                    session.dispatchJava(payload);
            default -> {
            }
        }
    }

    // Step 1: log the Java client in
    // =================================================================================

    private static void tryLoginFinished(TalrorixSession session) {
        JoinState state = state(session);
        JavaPeer peer = peer(session);
        // Needs the client's Hello and the server's StartGame, in either order.
        if (state.loginFinishedSent
                || peer.clientbound != JavaPhase.LOGIN
                || !peer.hasHello()
                || session.startGame() == null) {
            return;
        }

        Account account = session.account();
        // The account's display name wins unless it is null or blank, and the account UUID wins
        // unless it is null. Otherwise the values from the client's Hello are used.
        String name = account != null && account.displayName() != null && !account.displayName().isBlank()
                ? account.displayName() : peer.name;
        UUID id = account != null && account.uuid() != null ? account.uuid() : peer.profileId;
        session.sendJava(new ClientboundLoginFinishedPacket(new GameProfile(id, name), UUID.randomUUID()));
        // The clientbound side is in configuration once LoginFinished is sent.
        peer.clientbound = JavaPhase.CONFIGURATION;
        state.loginFinishedSent = true;
        DebugStats.inc("bridge.logins");
    }

    // Step 2: replay StartGame into the configuration phase
    // =================================================================================

    private static void startConfiguration(TalrorixSession session) {
        JoinState state = state(session);
        if (state.configStarted) {
            return;
        }

        state.configStarted = true;
        peer(session).configurationStarted = true;
        StartGamePacket startGame = session.startGame();
        // The order is brand, features, then known packs. The registry data waits for the client's
        // answer to SelectKnownPacks.
        session.sendJava(new ClientboundCustomPayloadPacket(new BrandPayload(brand(session, startGame))));
        session.sendJava(new ClientboundUpdateEnabledFeaturesPacket(features(startGame)));
        session.sendJava(new ClientboundSelectKnownPacks(List.of(JavaRegistries.CORE)));
        startModules(session, state);
    }

    private static String brand(TalrorixSession session, StartGamePacket startGame) {
        String engine = startGame.getServerEngine();
        // Worked example: with no engine this gives "Bedrock via Talrorix, protocol N", and with
        // an engine E it gives "Bedrock (E) via Talrorix, protocol N".
        String base = engine == null || engine.isBlank() ? "Bedrock" : "Bedrock (" + engine + ")";
        return base + " via Talrorix, protocol " + session.protocol();
    }

    /**
     * The Java feature flags implied by the server's Bedrock experiments. Only
     * translatable switches are mapped; other Bedrock toggles are ignored.
     */
    static Set<Identifier> features(StartGamePacket startGame) {
        // This starts from the vanilla set. A disabled or unknown experiment never removes a flag.
        Set<Identifier> features = new HashSet<>(FeatureFlags.REGISTRY.toNames(FeatureFlags.VANILLA_SET));
        for (ExperimentData experiment : startGame.getExperiments()) {
            if (experiment.isEnabled() && "villager_trades_rebalance".equals(experiment.getName())) {
                features.add(Identifier.withDefaultNamespace("trade_rebalance"));
            }
        }
        return features;
    }

    private static void startModules(TalrorixSession session, JoinState state) {
        Map<String, CompletableFuture<Void>> pending = new LinkedHashMap<>();
        for (TranslatorModule module : Modules.all()) {
            try {
                CompletableFuture<Void> future = module.beforeFinishConfiguration(session);
                // Null or already-completed futures are never waited on.
                if (future != null && !future.isDone()) {
                    String name = module.getClass().getSimpleName();
                    // A failed module future is mapped to null so that allOf still completes
                    // normally instead of exceptionally.
                    pending.put(name, future.exceptionally(error -> {
                        Talrorix.LOG.error("Module {} failed to prepare the configuration phase", name, error);
                        return null;
                    }));
                }
            } catch (Throwable t) {
                Talrorix.LOG.error("Module {} failed to prepare the configuration phase",
                        module.getClass().getSimpleName(), t);
            }
        }
        // allOf over an empty array completes at once. completeOnTimeout completes only the
        // combined future, so module futures that are still pending stay incomplete. The warning
        // below relies on that to name them.
        CompletableFuture<Void> all = CompletableFuture.allOf(pending.values().toArray(CompletableFuture[]::new))
                .completeOnTimeout(null, MODULE_WAIT_S, TimeUnit.SECONDS);
        state.modules = all;
        // whenComplete may run on the thread that completed a module or on the timeout thread.
        // onSession moves the rest onto the session thread.
        all.whenComplete((ignored, error) -> onSession(session, () -> {
            pending.forEach((moduleName, moduleFuture) -> {
                if (!moduleFuture.isDone()) {
                    Talrorix.LOG.warn("Module {} did not finish its configuration work in {} s; continuing",
                            moduleName, MODULE_WAIT_S);
                }
            });
            state.modulesReady = true;
            tryFinish(session);
        }));
    }

    // Step 3: the server's custom biome list
    // =================================================================================

    private static void biomeDefinitions(TalrorixSession session, JoinState state, BiomeDefinitionListPacket packet) {
        // Definitions after FinishConfiguration come too late for the registry data.
        if (state.finishSent) {
            lateBiomeDefinitions(session, packet);
            return;
        }
        // Custom biomes are collected into the session state, from which the
        // registry data is built.
        if (JavaRegistries.isLoaded()) {
            SessionRegistries.collectCustomBiomes(JavaRegistries.get(), state, packet);
        }
        state.biomesReceived = true;
        if (state.registriesSent) {
            // The registries already went out but configuration is not finished: send
            // the entries the first batch missed.
            ClientboundRegistryDataPacket extra = SessionRegistries.lateBiomes(state);
            // Null when the first batch already had every entry.
            if (extra != null) {
                session.sendJava(extra);
                DebugStats.add("bridge.customBiomesSent", extra.entries().size());
            }
        } else {
            trySendRegistries(session);
        }
        tryFinish(session);
    }

    private static void endBiomeWait(TalrorixSession session) {
        JoinState state = state(session);
        // Both biome timers call here; only the first one acts, and neither acts once the
        // definitions have arrived.
        if (state.biomeWaitOver || state.biomesReceived) {
            return;
        }
        state.biomeWaitOver = true;
        Talrorix.LOG.debug("No BiomeDefinitionList from {}; finishing the configuration without custom biomes",
                session.target());
        DebugStats.inc("bridge.biomeWaitTimeouts");
        tryFinish(session);
    }

    /**
     * Biome definitions sent after the world has been set up cannot rewrite the
     * client's registry data. They are matched to the session's custom biomes only
     * to report what is missing, then discarded.
     */
    static void biomeDefinitionsInPlay(TalrorixSession session, BiomeDefinitionListPacket packet) {
        // A list that was already handled before play and then queued is not late.
        if (state(session).earlyBiomes.remove(packet)) {
            return;
        }
        lateBiomeDefinitions(session, packet);
    }

    static void lateBiomeDefinitions(TalrorixSession session, BiomeDefinitionListPacket packet) {
        // Late lists cannot change the registry data already sent. Count their
        // unknown custom biomes and log only the first occurrence.
        long custom = packet.getBiomes() == null ? 0
                : packet.getBiomes().getDefinitions().values().stream()
                .filter(definition -> definition.getId() != null
                        && !state(session).customBiomes.containsKey(definition.getId()))
                .count();
        DebugStats.inc("bridge.lateBiomeDefinitions");
        if (custom > 0) {
            DebugStats.add("bridge.lateCustomBiomesLost", custom);
            if (REPORTED.add("lateBiomes")) {
                Talrorix.LOG.info("{} custom biomes arrived after the world was set up; "
                        + "they show as plains until the next join", custom);
            }
        }
    }

    static void lateDimensionData(TalrorixSession session, DimensionDataPacket packet) {
        DebugStats.inc("bridge.lateDimensionData");
        if (REPORTED.add("lateDimensionData")) {
            Talrorix.LOG.debug("Ignoring DimensionData after StartGame, as a Bedrock client does");
        }
    }

    // Step 4: send the Java registry data
    // =================================================================================

    private static void trySendRegistries(TalrorixSession session) {
        JoinState state = state(session);
        if (state.registriesSent || !state.knownPacksAnswered || session.isClosed()) {
            return;
        }
        List<Packet<?>> packets;
        try {
            packets = SessionRegistries.build(JavaRegistries.get(), state, state.negotiated);
        } catch (RuntimeException e) {
            // Without registry data the client cannot enter the world.
            Talrorix.LOG.error("Could not build the Java registries for {}", session.target(), e);
            session.disconnect(Component.translatableWithFallback(
                    "talrorix.bridge.registries_failed", "Talrorix could not prepare the world data for this server."));
            return;
        }
        for (Packet<?> packet : packets) {
            session.sendJava(packet);
        }
        // This is set only after every packet has been sent, so a build failure leaves it false
        // and disconnects instead.
        state.registriesSent = true;
        DebugStats.add("bridge.customBiomesSent", state.customBiomes.size());
        tryFinish(session);
    }

    // Step 5: finish the Java configuration phase
    // =================================================================================

    private static void tryFinish(TalrorixSession session) {
        JoinState state = state(session);
        if (state.finishSent || !state.registriesSent || !state.modulesReady || session.isClosed()) {
            return;
        }
        // Custom biomes can only be added to the registry data before configuration
        // finishes, so wait for them or for the biome wait to end.
        if (!state.biomesReceived && !state.biomeWaitOver) {
            return;
        }

        // Play is entered only when the client answers with its own FinishConfiguration, which
        // triggers enterPlay.
        session.sendJava(ClientboundFinishConfigurationPacket.INSTANCE);
        peer(session).clientbound = JavaPhase.PLAY;
        state.finishSent = true;
    }

    /**
     * {@code ServerboundFinishConfiguration}: sends the login burst, enters play and
     * replays the queued Bedrock packets.
     */
    private static void enterPlay(TalrorixSession session) {
        JoinState state = state(session);
        StartGamePacket startGame = session.startGame();
        RegistryAccess registries = session.registryAccess();
        if (startGame == null || registries == null) {
            // Without them the login burst cannot be built.
            session.disconnect(Component.translatableWithFallback(
                    "talrorix.bridge.registries_failed", "Talrorix could not prepare the world data for this server."));
            return;
        }
        // The burst goes out before play is set. From here on, onBedrock dispatches new packets
        // directly, while the queued ones are replayed below in arrival order.
        for (Packet<?> packet : LoginPackets.burst(state, startGame, registries)) {
            session.sendJava(packet);
        }
        state.play = true;
        DebugStats.inc("bridge.joins");
        session.fireStart();
        BedrockPacket packet;
        // Rechecked per iteration: a start hook or a dispatched packet may close the
        // session, and every packet after that point must stay unread.
        while (!session.isClosed() && (packet = state.pollQueue()) != null) {
            // Queued packets are released here even if dispatch throws.
            try {
                session.dispatchBedrock(packet);
            } finally {
                // Each queued packet is released exactly once, here or in releaseQueue, whether or
                // not dispatch succeeds.
                ReferenceCountUtil.release(packet);
            }
        }
        if (session.isClosed()) {
            // fireStart's hooks or the drain above closed the session; the loop
            // stopped early, so the rest of the queue is ours to release.
            state.releaseQueue();
        }
    }

    // ACK gating: latency answers and motion wait for the player's chunks
    // =================================================================================

    /**
     * Releases the queued packets and clears the ack queue and the early biome lists
     * when the session ends.
     *
     * <p>Called from another thread, it runs on the session thread, since the join
     * tasks touch this state there; if the executor rejects it, it runs here.</p>
     */
    static void end(TalrorixSession session) {
        // Each step is safe to repeat, so a second call does no harm.
        Runnable release = () -> {
            JoinState state = state(session);
            state.releaseQueue();
            state.ackQueue.clear();
            state.earlyBiomes.clear();
        };
        // Without a Bedrock connection, or when already on the session thread, nothing needs to be
        // handed over.
        if (session.bedrock() == null || session.onSessionThread()) {
            release.run();
            return;
        }
        try {
            session.executor().execute(release);
        } catch (RejectedExecutionException e) {
            release.run();
        }
    }

    /**
     * A server latency beacon during play is held until the player's chunks have
     * settled, then answered through a Java ping; beacons from the client are
     * ignored.
     */
    static void networkStackLatency(TalrorixSession session, NetworkStackLatencyPacket packet) {
        if (!packet.isFromServer()) {
            return;
        }
        // A null task marks the entry as a latency beacon to be answered with a Java ping.
        hold(session, new JoinState.AckEntry(packet.getTimestamp(), null));
    }

    /**
     * Runs a task in order with the held latency beacons. Before play, or before the
     * session is closed, it runs right away; once closed it is dropped.
     */
    static void inAckOrder(TalrorixSession session, Runnable task) {
        if (session.isClosed()) {
            return;
        }
        if (!state(session).play) {
            runReleased(task);
            return;
        }
        // A task entry's timestamp is never read.
        hold(session, new JoinState.AckEntry(0, task));
    }

    private static void hold(TalrorixSession session, JoinState.AckEntry entry) {
        JoinState state = state(session);
        state.ackQueue.add(entry);
        // An entry that already has its chunks is answered now, not one timeout later.
        chunkBarrier.whenSettled(session, () -> releaseThrough(session, entry));
        if (entry.released) {
            return;
        }
        // If the chunks never settle, a timeout releases the entry anyway.
        String kind = entry.task == null ? "latency" : "motion";
        DebugStats.inc("bridge.ackHeld." + kind);
        later(session, entry.task == null ? LATENCY_CHUNK_WAIT_MS : motionWaitMs(session),
                () -> {
                    if (entry.released) {
                        return;
                    }
                    DebugStats.inc("bridge." + kind + "ChunkTimeouts");
                    releaseThrough(session, entry);
                });
    }

    /**
     * How long a held motion task may wait: the server's rewind history, clamped to
     * 20–200 ticks of 50 ms, minus the round trip and a margin, between 0 and
     * {@link #LATENCY_CHUNK_WAIT_MS}. Without a rewind history, the full
     * {@link #LATENCY_CHUNK_WAIT_MS}.
     */
    static long motionWaitMs(TalrorixSession session) {
        StartGamePacket startGame = session.startGame();
        if (startGame != null && startGame.getRewindHistorySize() > 0) {
            // Worked example: a rewind history of 40 ticks and a 100 ms round trip give 40 × 50 −
            // 100 − 250 = 1650 ms. A history of 300 is clamped to 200 ticks, and 10 000 − rtt −
            // 250 is then capped at 3000 ms. A history of 20 with a 900 ms round trip gives 1000 −
            // 900 − 250 = −150, which is clamped to 0, so the task is released on the next timer
            // tick.
            int history = Math.clamp(startGame.getRewindHistorySize(), 20, 200);
            long rtt = session.bedrock() == null ? 0 : Math.max(0, session.bedrock().latencyMs());
            return Math.clamp(history * 50L - rtt - MOTION_HISTORY_MARGIN_MS, 0, LATENCY_CHUNK_WAIT_MS);
        }
        return LATENCY_CHUNK_WAIT_MS;
    }

    /**
     * Releases everything through {@code last}, in queued order. The timeout calls
     * here too.
     */
    private static void releaseThrough(TalrorixSession session, JoinState.AckEntry last) {
        // A timer firing after the barrier, or the reverse, finds the entry released and stops
        // here.
        if (last.released || session.isClosed()) {
            return;
        }
        JoinState state = state(session);
        JoinState.AckEntry entry;
        // Every entry queued ahead of last is released too, in queue order. An entry released here
        // still has its own timer pending, and that timer sees released and does nothing.
        while ((entry = state.ackQueue.poll()) != null) {
            entry.released = true;
            if (entry.task != null) {
                runReleased(entry.task);
            } else {
                // The timestamp is kept under the ping id so that pong() can echo it when the Java
                // client answers this ping.
                int id = state.nextPingId();
                state.pings.put(id, entry.timestamp);
                session.sendJava(new ClientboundPingPacket(id));
            }
            if (entry == last || session.isClosed()) {
                return;
            }
        }
    }

    /**
     * Runs a released task; a failure is logged so the entries after it are still
     * released.
     */
    private static void runReleased(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Talrorix.LOG.error("Ack-ordered task failed", t);
        }
    }

    /**
     * Answers a Java ping request after the Bedrock round trip, at most 10 s, so the
     * client sees the bridged latency; without a known round trip, right away.
     */
    static boolean pingRequest(TalrorixSession session, ServerboundPingRequestPacket packet) {
        long rtt = session.bedrock() == null ? -1 : session.bedrock().latencyMs();
        ClientboundPongResponsePacket pong = new ClientboundPongResponsePacket(packet.getTime());
        // Worked example: a round trip of 80 ms delays the pong by 80 ms, and a round trip of 15 s
        // delays it by 10 s. Zero or unknown answers at once.
        if (rtt <= 0) {
            session.sendJava(pong);
        } else {
            later(session, Math.min(rtt, BIOME_WAIT_MS), () -> session.sendJava(pong));
        }
        return true;
    }

    /** A Java pong to one of our pings echoes the held Bedrock timestamp. */
    static boolean pong(TalrorixSession session, ServerboundPongPacket packet) {
        JoinState state = state(session);
        // Unknown ids return false so the caller can handle the pong another way.
        if (!state.pings.containsKey(packet.getId())) {
            return false;
        }
        echoLatency(session, state.pings.remove(packet.getId()));
        return true;
    }

    /**
     * Echoes a Bedrock latency timestamp back to the server, scaled by
     * {@value #LATENCY_ECHO_MULTIPLIER}.
     */
    private static void echoLatency(TalrorixSession session, long timestamp) {
        NetworkStackLatencyPacket echo = new NetworkStackLatencyPacket();
        // Worked example: a timestamp of 7 is echoed as 7 000 000.
        echo.setTimestamp(timestamp * LATENCY_ECHO_MULTIPLIER);
        echo.setFromServer(true);
        session.sendBedrock(echo);
        DebugStats.inc("bridge.latencyAcks");
    }

    // Play status and chunk radius
    // =================================================================================

    static void playStatus(TalrorixSession session, PlayStatusPacket packet) {
        JoinState state = state(session);
        if (packet.getStatus() == null) {
            return;
        }
        switch (packet.getStatus()) {
            case PLAYER_SPAWN -> {
                // A spawn during a dimension change starts the chunk wait even if the server never
                // sent DIMENSION_CHANGE_SUCCESS.
                if (state.change != null) {
                    startChunkWait(session, state.change);
                }
                // Only the first spawn status leads to the spawn sequence; later ones only affect
                // dimension changes.
                if (!state.spawnReceived) {
                    state.spawnReceived = true;
                    trySpawn(session);
                }
            }
            case LOGIN_SUCCESS -> {
            }
            default -> {
                Component reason = DisconnectMessages.playStatus(session, packet.getStatus());
                DebugStats.note("bridge.playStatus", packet.getStatus().name());
                DebugStats.inc("session.kicks");
                session.disconnect(reason != null ? reason :
                        DisconnectMessages.text(session, "disconnectionScreen.disconnected", true));
            }
        }
    }

    static void chunkRadius(TalrorixSession session, ChunkRadiusUpdatedPacket packet) {
        JoinState state = state(session);
        state.chunkRadius = packet.getRadius();
        state.radiusReceived = true;
        trySpawn(session);
    }

    // Spawn
    // =================================================================================

    private static void trySpawn(TalrorixSession session) {
        JoinState state = state(session);
        if (state.initialized || !state.play || !state.spawnReceived || session.isClosed()) {
            return;
        }
        if (!state.radiusReceived && !state.radiusWaitOver) {
            // While the radius is unknown, each call arms another timer. Only the first spawn
            // completes, because initialized guards it.
            later(session, RADIUS_WAIT_MS, () -> {
                state.radiusWaitOver = true;
                trySpawn(session);
            });
            return;
        }
        // Set before anything is sent, so a re-entrant call returns at once.
        state.initialized = true;
        // Tells the Java client to start waiting for the level's chunks.
        session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.LEVEL_CHUNKS_LOAD_START, 0));
        // What a Bedrock client sends once it has spawned: a mouseover, the end of
        // the loading screen and the initialized flag.
        InteractPacket mouseover = new InteractPacket();
        mouseover.setAction(InteractPacket.Action.MOUSEOVER);
        mouseover.setRuntimeEntityId(0);
        session.sendBedrock(mouseover);
        session.sendBedrock(loadingScreen(
                ServerboundLoadingScreenPacketType.END_LOADING_SCREEN, null));
        SetLocalPlayerAsInitializedPacket initialized = new SetLocalPlayerAsInitializedPacket();
        initialized.setRuntimeEntityId(state.runtimeId);
        session.sendBedrock(initialized);
        // An empty list is not sent.
        List<UUID> pieces = emotePieces(session);
        // A connection that reports an empty list sends nothing, and the defaults are not used in
        // that case.
        if (!pieces.isEmpty()) {
            EmoteListPacket emotes = new EmoteListPacket();
            emotes.setRuntimeEntityId(state.runtimeId);
            emotes.getPieceIds().addAll(pieces);
            session.sendBedrock(emotes);
        }
        DebugStats.inc("bridge.spawns");
    }

    /**
     * The emote pieces to announce: the Bedrock connection's own when it has any,
     * the default set otherwise.
     */
    static List<UUID> emotePieces(TalrorixSession session) {
        List<UUID> own = session.bedrock() == null ? null : session.bedrock().emotePieces();
        return own != null ? own : DEFAULT_EMOTES;
    }

    // Dimension transfer
    // =================================================================================

    static void changeDimension(TalrorixSession session, ChangeDimensionPacket packet) {
        JoinState state = state(session);
        StartGamePacket startGame = session.startGame();
        RegistryAccess registries = session.registryAccess();
        // Unknown dimensions normalise to a different value, which the check below detects.
        int target = Dimensions.normalize(packet.getDimension());
        if (target != packet.getDimension()) {
            // An unknown dimension is shown as the overworld; the debug line makes the
            // mismatch findable.
            Talrorix.LOG.debug("Unknown Bedrock dimension {}; showing it as the overworld", packet.getDimension());
        }
        session.sendBedrock(loadingScreen(
                ServerboundLoadingScreenPacketType.START_LOADING_SCREEN, packet.getLoadingScreenId()));

        // A change into the same dimension goes through limbo first, so the Java
        // client really switches levels.
        byte keep = packet.isRespawn() ? (byte) 1 : (byte) 3;
        if (target == state.dimension) {
            session.sendJava(new ClientboundRespawnPacket(
                    state.spawnInfo(registries, startGame, Dimensions.LIMBO, target), keep));
        }
        // spawnInfo reads the dimension and level key, so they must be updated before the second
        // respawn.
        state.dimension = target;
        state.levelKey = Dimensions.levelKey(target);
        session.sendJava(new ClientboundRespawnPacket(state.spawnInfo(registries, startGame), keep));

        // A newer change replaces this one. The timer below checks identity, so a stale timer does
        // nothing.
        JoinState.DimensionChange change = new JoinState.DimensionChange(packet.getLoadingScreenId());
        state.change = change;
        state.clientLoaded = false;
        DebugStats.inc("bridge.dimensionChanges");
        // If the server never acknowledges the change, start waiting for chunks
        // anyway rather than keeping the loading screen.
        later(session, DIMENSION_ACK_WAIT_MS, () -> {
            if (state.change == change && !change.loadStartSent) {
                Talrorix.LOG.debug("No dimension-change acknowledgement from the server; waiting for chunks anyway");
                startChunkWait(session, change);
            }
        });
    }

    static void playerAction(TalrorixSession session, PlayerActionPacket packet) {
        JoinState state = state(session);
        if (packet.getAction() == PlayerActionType.DIMENSION_CHANGE_SUCCESS && state.change != null) {
            startChunkWait(session, state.change);
        }
    }

    private static void startChunkWait(TalrorixSession session, JoinState.DimensionChange change) {
        // LEVEL_CHUNKS_LOAD_START is sent at most once per change, whether triggered by the ack, a
        // spawn or the timeout.
        if (change.loadStartSent) {
            return;
        }
        change.loadStartSent = true;
        session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.LEVEL_CHUNKS_LOAD_START, 0));
    }

    /**
     * The Java client has loaded the level: a pending dimension change is
     * acknowledged to the server and its loading screen ended.
     */
    static boolean playerLoaded(TalrorixSession session) {
        JoinState state = state(session);
        state.clientLoaded = true;
        JoinState.DimensionChange change = state.change;
        if (change == null) {
            return true;
        }
        // The change is cleared before the ack is sent, so neither a later spawn nor the timeout
        // acts on it again.
        state.change = null;
        PlayerActionPacket ack = new PlayerActionPacket();
        ack.setRuntimeEntityId(state.runtimeId);
        ack.setAction(PlayerActionType.DIMENSION_CHANGE_SUCCESS);
        ack.setBlockPosition(Vector3i.ZERO);
        ack.setResultPosition(Vector3i.ZERO);
        ack.setFace(0);
        session.sendBedrock(ack);
        session.sendBedrock(loadingScreen(
                ServerboundLoadingScreenPacketType.END_LOADING_SCREEN, change.loadingScreenId));
        return true;
    }

    // Game mode
    // =================================================================================

    static void setGameType(TalrorixSession session, SetPlayerGameTypePacket packet) {
        JoinState state = state(session);
        state.gameType = GameTypes.toJava(packet.getGamemode(), state.levelGameType);
    }

    static void updateGameType(TalrorixSession session, UpdatePlayerGameTypePacket packet) {
        JoinState state = state(session);
        // Updates for other entities are ignored.
        if (packet.getEntityId() == state.uniqueId) {
            state.gameType = GameTypes.toJava(packet.getGameType(), state.levelGameType);
        }
    }

    /**
     * The Java client reports its view distance; a new chunk radius is requested from
     * Bedrock only when the clamped value differs from the one already requested.
     */
    static boolean clientInformation(TalrorixSession session, ServerboundClientInformationPacket packet) {
        peer(session).information = packet.information();
        int radius = chunkRadius(packet.information().viewDistance());
        JoinState state = state(session);
        // The comparison is with the last requested radius, not the radius the server accepted.
        if (radius != state.requestedRadius) {
            state.requestedRadius = radius;
            RequestChunkRadiusPacket request = new RequestChunkRadiusPacket();
            request.setRadius(radius);
            // This matches the upper bound in chunkRadius(int).
            request.setMaxRadius(BedrockVersion.MAX_CHUNK_RADIUS);
            session.sendBedrock(request);
        }
        return true;
    }

    // Session death
    // =================================================================================

    /** The server ended the session; the Java client is disconnected with its reason. */
    static void disconnect(TalrorixSession session, DisconnectPacket packet) {
        if (session.isClosed()) {
            return;
        }
        DebugStats.note("bridge.kickReason", String.valueOf(packet.getReason()));
        DebugStats.inc("session.kicks");
        session.disconnect(DisconnectMessages.disconnect(session, packet));
    }

    /**
     * A Bedrock transfer: the new target is recorded and handed to the Java side's
     * {@link TransferHandler}, if it has one. An unusable address is ignored.
     */
    static void transfer(TalrorixSession session, TransferPacket packet) {
        // The transfer keeps the current target's name and changes only host and port.
        ServerTarget target = transferTarget(session.target().name(),
                packet.getAddress(), packet.getPort());
        if (target == null) {
            Talrorix.LOG.warn("Ignoring a Bedrock transfer to an unusable address: {} port {}",
                    packet.getAddress(), packet.getPort());
            DebugStats.inc("bridge.badTransfers");
            return;
        }
        if (packet.isReloadWorld()) {
            Talrorix.LOG.debug("Bedrock transfer asks to reload the world; following it as a full re-login");
        }
        DebugStats.inc("bridge.transfers");
        state(session).transferTarget = target;
        // Without a handler the target is only recorded.
        if (session.java() instanceof TransferHandler handler) {
            handler.transfer(session, target,
                    packet.getTransferPlayerUIOptions());
        }
    }

    /**
     * The target a transfer points at, or null when the address is missing, empty or
     * contains whitespace, or the port is out of range. Port 0 means the default
     * Bedrock port 19132; brackets around an IPv6 address are stripped.
     */
    static ServerTarget transferTarget(String name, String address, int port) {
        if (address == null) {
            return null;
        }
        String host = address.trim();
        // Worked example: " [::1] " with port 0 gives host ::1 on 19132. "[]" becomes empty and is
        // rejected, port 70000 is rejected, and hosts are lowercased.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.isEmpty() || host.chars().anyMatch(Character::isWhitespace)) {
            return null;
        }
        int effective = port == 0 ? ServerTarget.DEFAULT_PORT : port;
        if (effective < 1 || effective > 65535) {
            return null;
        }
        return new ServerTarget(name, host.toLowerCase(Locale.ROOT), effective);
    }

    // Helpers
    // =================================================================================

    static ServerboundLoadingScreenPacket loadingScreen(
            ServerboundLoadingScreenPacketType type, Integer id) {
        ServerboundLoadingScreenPacket packet = new ServerboundLoadingScreenPacket();
        packet.setType(type);
        // The id may be null, as for the initial join.
        packet.setLoadingScreenId(id);
        return packet;
    }

    static void later(TalrorixSession session, long delayMs, Runnable task) {
        // Whether the session is closed is checked when the task runs, not when it
        // is scheduled.
        timers.schedule(session, delayMs, () -> onSession(session, task));
    }

    private static void schedule(TalrorixSession session, long delayMs, Runnable task) {
        // The task runs on the Bedrock event loop when it is a scheduled executor. Otherwise it
        // runs on the common delayed executor, and onSession then moves it to the session thread.
        if (session.bedrock() != null && session.bedrock().executor() instanceof ScheduledExecutorService loop) {
            try {
                loop.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                // The event loop is shutting down with the session; there is no live
                // work left to drive.
            }
            return;
        }
        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(task);
    }

    /**
     * Runs a task on the session thread, skipping it once the session is closed;
     * failures are logged.
     */
    static void onSession(TalrorixSession session, Runnable task) {
        // Closure is checked both before handing the task over and again when it runs.
        if (session.isClosed()) {
            return;
        }
        Runnable guarded = () -> {
            if (session.isClosed()) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                Talrorix.LOG.error("Join task failed", t);
            }
        };
        if (session.onSessionThread()) {
            guarded.run();
            return;
        }
        try {
            session.executor().execute(guarded);
        } catch (RejectedExecutionException | NullPointerException e) {
            // The session's executor rejected the task or is missing; there is
            // nothing left to run it on.
            Talrorix.LOG.debug("Session thread gone; dropping a join task");
        }
    }

    /** A copy of the queued Bedrock packets. */
    static List<BedrockPacket> queued(TalrorixSession session) {
        JoinState state = state(session);
        // The queue is read under its own monitor, and the caller gets a copy it can iterate
        // freely.
        synchronized (state.queue) {
            return new ArrayList<>(state.queue);
        }
    }
}
