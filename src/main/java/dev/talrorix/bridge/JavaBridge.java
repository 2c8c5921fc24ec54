package dev.talrorix.bridge;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.physics.TickPacer;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.JavaLink;
import dev.talrorix.session.ServerTarget;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.join.JavaPeer;
import dev.talrorix.translate.join.JavaPhase;
import dev.talrorix.translate.join.JoinController;
import dev.talrorix.translate.join.JoinState;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalAddress;
import io.netty.handler.flow.FlowControlHandler;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.network.protocol.game.ClientboundStartConfigurationPacket;
import net.minecraft.server.network.EventLoopGroupHolder;

import org.cloudburstmc.protocol.bedrock.data.TransferPlayerUIOptions;
import org.jspecify.annotations.Nullable;

/**
 * One translated Java session and the in-memory connection it is reached
 * through.
 *
 * <p>The client side is a vanilla {@link Connection} joined over a local
 * channel pair: packets the client sends are read by {@link ServerEnd} and
 * posted to the owning Bedrock session's executor, and translated clientbound
 * packets are written back through the server end. The inbound queue is
 * bounded.</p>
 *
 * <p>Across a server switch the {@linkplain #session session} link swings to
 * the next hop while the client channel stays open, so one bridge follows the
 * player. The {@link JavaPeer} survives the swing and is attached to each new
 * session.</p>
 */
public final class JavaBridge implements JavaLink, JoinController.TransferHandler {

    /**
     * Cap on client packets awaiting the owning session's thread. Beyond this
     * the oldest is dropped and counted.
     */
    static final int MAX_PENDING = 8192;

    /** Maximum handled before yielding back to the owner's executor. */
    static final int DRAIN_BATCH = 64;

    /**
     * How long a Java transfer waits for the client to follow it before the
     * bridge is closed.
     */
    static final long JAVA_TRANSFER_GRACE_MS = 15_000L;

    /** Reconnect step used for hand-overs and reconfigurations. */
    interface Reconnector {
        void reconnect(BedrockConnect.Context ctx, JavaBridge bridge, TalrorixSession next,
                @Nullable TransferProgress progress);
    }

    /** Swappable so the reconnect step can be replaced. */
    static volatile Reconnector reconnector = BedrockConnect::reconnect;

    /** Drop-reason keys reported once each. */
    private static final Set<String> REPORTED_DROPS = ConcurrentHashMap.newKeySet();

    /**
     * Created once per bridge and carried across every rebind.
     */
    private final JavaPeer peer = new JavaPeer();
    private final Connection connection;
    private final Channel serverChannel;
    private final Channel clientChannel;

    /**
     * The accepted child channel of {@link #serverChannel}, set when the
     * local transport initializes it. Read by {@link #write}; while it is
     * still null, packets are dropped.
     */
    private final AtomicReference<Channel> serverEnd;

    /** Guards the packet buffer, the executor binding and the drain state. */
    private final Object lock = new Object();

    /**
     * Guarded by lock; bounded by MAX_PENDING.
     */
    private final ArrayDeque<Packet<?>> pending = new ArrayDeque<>();

    private final TickGate tickGate = new TickGate();

    /** Swings to the next hop when a transfer is followed. */
    private volatile TalrorixSession session;

    /** The current session's thread; null until bound. Guarded by {@link #lock}. */
    private @Nullable Executor executor;

    /** Advanced on every rebind and close, so stale drains stop. Guarded by {@link #lock}. */
    private int generation;

    /** True while a drain task is scheduled. Guarded by {@link #lock}. */
    private boolean draining;

    private final AtomicBoolean closed = new AtomicBoolean();

    /** The connect context used to follow transfers; without it they are refused. */
    private volatile BedrockConnect.Context context;

    JavaBridge(TalrorixSession session, Connection connection, Channel serverChannel,
                       Channel clientChannel, AtomicReference<Channel> serverEnd) {
        this.session = session;
        this.serverEnd = serverEnd;
        this.connection = connection;
        this.serverChannel = serverChannel;
        this.clientChannel = clientChannel;
        // The peer is registered and the bridge attached before open returns.
        session.state(JavaPeer.class, () -> peer);
        session.attachJava(this);
    }

    /** Build the link: a local server end and a client connection joined to it. */
    public static JavaBridge open(TalrorixSession session) {
        EventLoopGroupHolder local = EventLoopGroupHolder.local();
        // A random name gives each bridge its own local address, so concurrent bridges do not
        // collide.
        LocalAddress address = new LocalAddress("talrorix-" + UUID.randomUUID());

        // Filled only after the bridge is built; until then ServerEnd drops what it reads.
        AtomicReference<JavaBridge> holder = new AtomicReference<>();
        AtomicReference<Channel> serverEnd = new AtomicReference<>();
        Channel server = new ServerBootstrap()
                .group(local.eventLoopGroup())
                .channel(local.serverChannelCls())
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        serverEnd.set(ch);
                        ch.pipeline().addLast("talrorix_server_end", new ServerEnd(holder));
                    }
                })
                .localAddress(address)
                .bind()
                .syncUninterruptibly()
                .channel();

        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        ((TalrorixConnection) connection).talrorix$setBridged(true);

        Channel client;
        try {
            client = new Bootstrap()
                    .group(local.eventLoopGroup())
                    .channel(local.channelCls())
                    .handler(new ChannelInitializer<>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            ch.pipeline()
                                    .addLast("talrorix_flow_control", new FlowControlHandler())
                                    .addLast("talrorix_object_pipe", new ObjectPipe());
                            connection.configurePacketHandler(ch.pipeline());
                        }
                    })
                    .connect(address)
                    .syncUninterruptibly()
                    .channel();
        } catch (RuntimeException e) {
            server.close();
            throw e;
        }

        JavaBridge bridge = new JavaBridge(session, connection, server, client, serverEnd);
        holder.set(bridge);
        DebugStats.inc("bridge.connections");
        return bridge;
    }

    public Connection connection() {
        return connection;
    }

    public TalrorixSession session() {
        return session;
    }

    public JavaPeer peer() {
        return peer;
    }

    /** Set the connect context used for transfer routing. */
    void context(BedrockConnect.Context context) {
        this.context = context;
    }

    /**
     * Learn where to deliver for the current session, and kick off any
     * pending drain. Ignored for a superseded session or a closed bridge.
     */
    public void bindExecutor(TalrorixSession owner, Executor executor) {
        int gen;
        synchronized (lock) {
            if (owner != session || closed.get()) return;
            this.executor = executor;
            if (pending.isEmpty() || draining) return;
            draining = true;
            gen = generation;
        }
        // Scheduled outside the lock to keep the lock hold short.
        schedule(executor, gen);
    }

    // ============================================================ Inbound

    /**
     * A packet the client sent, read on the server end's event loop. It is
     * queued and handed off to the owning session's executor.
     */
    void inbound(Packet<?> packet) {
        Executor target;
        int gen;
        synchronized (lock) {
            if (closed.get()) return;
            // Drops the oldest packet, not the new one: with 8192 queued, the 8193rd evicts the
            // head.
            if (pending.size() >= MAX_PENDING) {
                pending.poll();
                DebugStats.inc("bridge.droppedJavaOverflow");
            }
            pending.add(packet);
            // The draining flag keeps at most one drain scheduled per generation.
            if (executor == null || draining) return; // Not bound yet, or already draining.
            draining = true;
            target = executor;
            gen = generation;
        }

        schedule(target, gen);
    }

    private void schedule(Executor target, int gen) {
        try {
            target.execute(() -> drain(gen));
        } catch (RejectedExecutionException e) {
            synchronized (lock) {
                if (gen == generation) draining = false;
            }
            DebugStats.inc("bridge.droppedJava");
        }
    }

    /**
     * Deliver a bounded batch on the owning session's thread, then yield.
     * <p>When the executor can schedule, the tick gate may hold the next
     * packet back; the drain then resumes after the hold. The burst is
     * sampled once per batch: a change applies on the next one.
     */
    private void drain(int gen) {
        int burst = TickPacer.burst(TalrorixConfig.get().movementTickBurst);
        for (int i = 0; i < DRAIN_BATCH; i++) {
            Packet<?> packet;
            TalrorixSession owner;
            synchronized (lock) {
                // A stale drain leaves draining alone, since rebind and close already reset the
                // state it belongs to.
                if (gen != generation || closed.get()) return;
                if (pending.isEmpty()) {
                    draining = false;
                    return;
                }
                // Pacing applies only when the executor can schedule; otherwise packets flow
                // without holds.
                if (executor instanceof ScheduledExecutorService scheduler) {
                    long hold = tickGate.holdNanos(System.nanoTime(), burst);
                    if (hold > 0) {
                        DebugStats.inc("bridge.tickGateHolds");
                        // Returns with draining still true, so no other drain starts during the
                        // hold; scheduleLater resumes it.
                        scheduleLater(scheduler, gen, hold);
                        return;
                    }
                }
                packet = pending.poll();
                owner = session;
            }

            // Delivered outside the lock so the event loop can keep queueing while the handler
            // runs.
            deliver(owner, packet);

            synchronized (lock) {
                // Marked after delivery so the gate measures from when the packet was handled.
                tickGate.released(packet, System.nanoTime());
            }
        }

        // Yield: rescheduling instead of looping lets other work on the
        // owner's executor interleave.
        Executor target;
        synchronized (lock) {
            if (gen != generation || closed.get()) return;
            target = executor;
        }
        // Draining stays true across the reschedule, so inbound packets do not start a second
        // drain.
        schedule(target, gen);
    }

    private void scheduleLater(ScheduledExecutorService scheduler, int gen, long nanos) {
        try {
            scheduler.schedule(() -> drain(gen), nanos, TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException e) {
            synchronized (lock) {
                if (gen == generation) draining = false;
            }
            DebugStats.inc("bridge.droppedJava");
        }
    }

    private void deliver(TalrorixSession owner, Packet<?> packet) {
        // Could have disconnected while the packet waited for its turn.
        if (owner.isClosed()) return;

        // Snapshot the client's registries when it finishes configuration.
        if (packet instanceof ServerboundFinishConfigurationPacket
                && owner.state(JoinState.class).finishSent()) {
            peer.registries(clientRegistries());
            TransferProgress.clear(connection);
        }

        try {
            JoinController.onJava(owner, packet);
        } catch (Throwable t) {
            Talrorix.LOG.error("Failed to handle Java {}", packet.type(), t);
        }
    }

    /**
     * The registries of the client's game listener, or null if the client
     * has none. Game packets need them to be encoded.
     */
    private RegistryAccess.Frozen clientRegistries() {
        PacketListener listener = connection.getPacketListener();
        if (listener instanceof ClientPacketListener game) {
            return game.registryAccess();
        }
        Talrorix.LOG.error("The client finished configuration without a game listener ({})", listener);
        // A null here leaves game packets unchecked by CodecCheck and registryAccess returning
        // null.
        return null;
    }

    // ============================================================ Rebind

    /**
     * Swing the link to the next hop. The client channel and {@link #connection}
     * stay open; the executor binding is reset and scheduled drains are
     * retired. Caller holds {@link #lock}.
     */
    private void rebindLocked(TalrorixSession next) {
        session = next;
        // Drains wait until bindExecutor is called for the new session.
        executor = null;
        draining = false;
        // Scheduled drains of the old session see a changed generation and stop. Pending packets
        // are kept and go to the new session.
        generation++;

        tickGate.reset();
        next.state(JavaPeer.class, () -> peer);
        next.attachJava(this);
    }

    // ============================================================ Outbound

    /** A translated Java clientbound packet, written regardless of its session. */
    @Override
    public void send(Packet<?> packet) {
        synchronized (lock) {
            write(packet);
        }
    }

    @Override
    public void send(TalrorixSession from, Packet<?> packet) {
        synchronized (lock) {
            // Identity check: packets from a superseded session are dropped.
            if (from != session) {
                DebugStats.inc("bridge.droppedStale");
                return;
            }
            write(packet);
        }
    }

    // Requires lock.
    private void write(Packet<?> packet) {
        // Null until the local transport accepts the client.
        Channel channel = serverEnd.get();
        if (channel == null || closed.get()) {
            DebugStats.inc("bridge.droppedClosed");
            return;
        }
        JavaPhase phase = peer.clientbound();
        // Each phase and type pair is logged once; later drops are only counted.
        if (!ProtocolPhases.allows(phase, packet)) {
            DebugStats.inc("bridge.droppedPhase");
            if (REPORTED_DROPS.add(phase + "/" + packet.type())) {
                Talrorix.LOG.warn("Dropped {} sent while the client is in {}", packet.type(), phase);
            }
            return;
        }
        if (CodecCheck.ENABLED) {
            // The check encodes into its own buffer; the packet is still written afterwards
            // whatever the outcome.
            CodecCheck.check(packet, phase, peer.registries());
        }
        // The void promise yields no future; write failures reach the pipeline's exceptionCaught.
        channel.writeAndFlush(packet, channel.voidPromise());
    }

    @Override
    public RegistryAccess registryAccess() {
        return peer.registries();
    }

    // ============================================================ Lifecycle

    /**
     * Tear down the client connection and the server end with it. The client
     * sees {@code reason} as its disconnect screen; the owning session is
     * cleared as current.
     */
    @Override
    public void close(Component reason) {
        TalrorixSession owner;
        synchronized (lock) {
            // Only the first of close and clientGone proceeds past this point.
            if (!closed.compareAndSet(false, true)) return;
            owner = session;
            pending.clear();
            generation++; // Retire any scheduled drain.
        }

        if (owner != null) {
            SessionManager.clearCurrent(owner);
        }
        TransferProgress.clear(connection);

        // Runs on the client channel's event loop; the server end is closed after the disconnect
        // is issued.
        clientChannel.eventLoop().execute(() -> {
            if (connection.isConnected()) {
                connection.disconnect(reason);
            }
            serverChannel.close();
        });
    }

    public boolean isClosed() {
        return closed.get();
    }

    /** The client end went away on its own; take the server end with it. */
    private void clientGone() {
        // Closed before the state check, so the server end goes even if close already ran.
        serverChannel.close();

        boolean wasOpen;
        TalrorixSession owner;
        synchronized (lock) {
            wasOpen = closed.compareAndSet(false, true);
            owner = session;
            pending.clear();
            generation++;
        }
        TransferProgress.clear(connection);
        if (owner != null) {
            SessionManager.clearCurrent(owner);
        }
        // Only when this call closed the bridge is the session disconnected, so a close that led
        // here does not disconnect it twice.
        if (wasOpen && owner != null && !owner.isClosed()) {
            owner.disconnect(Component.translatableWithFallback(
                    "talrorix.bridge.client_left", "Left the game"));
        }
    }

    // ============================================================ Transfer

    /**
     * The Bedrock server asked the session {@code from} to move to {@code to}.
     *
     * <p>The plan is chosen from the client's phases; a transfer reported by
     * a superseded session, or without a connect context, cannot move the
     * bridge.</p>
     */
    @Override
    public void transfer(TalrorixSession from, ServerTarget to) {
        transfer(from, to, null);
    }

    @Override
    public void transfer(TalrorixSession from, ServerTarget to,
                         @Nullable TransferPlayerUIOptions options) {
        // Read once so the decision under the lock and the reconnect use the same context.
        BedrockConnect.Context ctx = context;
        Component reason = Component.translatableWithFallback(
                "talrorix.bridge.transferring", "Transferring to %s", to.toString());
        TransferProgress progress = progress(from, to, options);

        TransferPlan plan;
        TalrorixSession next = null;
        synchronized (lock) {
            // Not live without a context, after close, or when reported by a superseded session.
            boolean live = ctx != null && !closed.get() && from == session;
            plan = TransferPlan.choose(live, peer.clientbound(), peer.serverbound(),
                    peer.configurationStarted());
            switch (plan) {
                case RECONFIGURE, HAND_OVER -> {
                    // Swing the bridge to a fresh session for the target; the
                    // client channel stays open.
                    next = new TalrorixSession(to, from.account());
                    TransferProgress.start(connection, progress);
                    rebindLocked(next);
                    if (plan == TransferPlan.RECONFIGURE) {
                        // Written straight to the channel, so the phase filter and codec check in
                        // write do not apply.
                        Channel channel = serverEnd.get();
                        if (channel != null) {
                            channel.writeAndFlush(
                                    ClientboundStartConfigurationPacket.INSTANCE,
                                    channel.voidPromise());
                        }
                        peer.startReconfiguration();
                    }
                }
                case JAVA_TRANSFER -> write(new ClientboundTransferPacket(to.host(), to.port()));
                default -> {}
            }
        }

        Talrorix.LOG.info("Bedrock transfer from {} to {}: {}", from.target(), to, plan);
        DebugStats.note("bridge.transfer", plan + " " + to);
        DebugStats.inc("bridge.transfer." + plan.name().toLowerCase(Locale.ROOT));

        switch (plan) {
            case RECONFIGURE, HAND_OVER -> {
                // Replace the superseded session and hand it over before
                // reconnecting.
                boolean current = SessionManager.replace(from, next);
                from.handOver(reason);

                if (!current || closed.get()) {
                    // Superseded or closed meanwhile: nothing would follow.
                    DebugStats.inc("bridge.transferAbandoned");
                    SessionManager.clearCurrent(next);
                    next.disconnect(reason);
                    return;
                }
                reconnector.reconnect(ctx, this, next, progress);
            }
            case JAVA_TRANSFER -> {
                // Hand over the superseded session; the bridge stays open for
                // the client to follow, and is closed if it does not.
                from.handOver(reason);
                // After 15 s, if the bridge still belongs to from and is open, the client did not
                // follow and the bridge is closed.
                CompletableFuture.delayedExecutor(JAVA_TRANSFER_GRACE_MS, TimeUnit.MILLISECONDS)
                        .execute(() -> {
                            if (session == from && !closed.get()) {
                                Talrorix.LOG.warn("The client did not follow the Java transfer to {}; closing", to);
                                close(reason);
                            }
                        });
            }
            // Only the reporting session is disconnected; the bridge is left as is.
            case REFUSE -> from.disconnect(Component.translatableWithFallback(
                    "talrorix.bridge.transfer_refused",
                    "The server tried to move you to %s, but this connection cannot follow it.",
                    to.toString()));
        }
    }

    /**
     * Translate Bedrock's transfer UI options into the progress shown to the
     * client. Without options, a default progress is used; omitted visibility
     * flags default to true and the cancel delay is clamped to 0..600 seconds.
     */
    private static TransferProgress progress(TalrorixSession from, ServerTarget to,
                                             @Nullable TransferPlayerUIOptions options) {
        if (options == null) {
            // 100 ticks is 5 s at 20 ticks per second.
            return new TransferProgress(to, null, null, null, true, TransferProgress.DEFAULT_CANCEL_DELAY_TICKS);
        }

        Component title = visible(options.getTitleVisible()) ? text(from, options.getTitleText()) : null;
        Component body = visible(options.getBodyVisible()) ? text(from, options.getBodyText()) : null;
        Float delay = options.getCancelButtonDelaySeconds();
        // Seconds to ticks, clamped to 0..600 s: 2.5 gives 50, 1000 gives 12000, -3 gives 0; null
        // or NaN gives 100.
        int delayTicks = delay == null || delay.isNaN()
                ? TransferProgress.DEFAULT_CANCEL_DELAY_TICKS
                : Math.round(Math.max(0F, Math.min(delay, 600F)) * 20F);

        return new TransferProgress(to, title, body, text(from, options.getCancelButtonText()),
                visible(options.getCancelButtonVisible()), delayTicks);
    }

    private static boolean visible(@Nullable Boolean flag) {
        // An omitted flag means visible.
        return flag == null || flag;
    }

    /** Localize one present Bedrock field, falling back to its stripped text. */
    private static @Nullable Component text(TalrorixSession session, @Nullable String text) {
        // Null or blank fields are omitted rather than shown empty.
        if (text == null || text.isBlank()) return null;
        try {
            return BedrockText.localize(session, text);
        } catch (RuntimeException e) {
            return Component.literal(BedrockText.strip(text));
        }
    }

    // ============================================================ Server end

    /**
     * The receiving end of the local connection.
     *
     * @apiNote The bridge is reached through a holder because the handler is
     *          created before {@link JavaBridge#open} has built the bridge.
     */
    private static final class ServerEnd extends SimpleChannelInboundHandler<Packet<?>> {

        private final AtomicReference<JavaBridge> holder;

        ServerEnd(AtomicReference<JavaBridge> holder) {
            this.holder = holder;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
            // Null until open has built the bridge; such packets are dropped.
            JavaBridge bridge = holder.get();
            if (bridge != null) {
                bridge.inbound(packet);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // The default handling runs first, then the bridge is torn down.
            super.channelInactive(ctx);
            JavaBridge bridge = holder.get();
            if (bridge != null) {
                bridge.clientGone();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            Talrorix.LOG.error("Talrorix bridge pipe failed", cause);
            // Closing the channel fires channelInactive, which tears the bridge down through
            // clientGone.
            ctx.close();
        }
    }
}
