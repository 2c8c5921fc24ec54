package dev.talrorix.session;

import dev.talrorix.Talrorix;
import dev.talrorix.account.Account;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.Modules;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundPongPacket;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;

/**
 * The state of one Bedrock↔Java bridge.
 *
 * <p>Translation runs on the Bedrock link's executor, and per-module state lives in
 * {@link #state} maps keyed by type.
 */
public final class TalrorixSession {

    private final ServerTarget target;
    private final Account account;
    private final TranslatorRegistry registry;
    /**
     * Plain HashMap: state is read and created on the session thread, and dropStates clears it
     * there as well.
     */
    private final Map<Class<?>, Object> states = new HashMap<>();

    private final AtomicBoolean closed = new AtomicBoolean();

    private volatile BedrockLink bedrock;
    private volatile JavaLink java;

    /** The Bedrock start-game packet, once captured. */
    private volatile StartGamePacket startGame;
    /** The reason the session ended, set on disconnect or hand-over. */
    private volatile Component disconnectReason;
    /** Whether the session ended through {@link #handOver}. */
    private volatile boolean handedOver;
    /** Callbacks run when the session ends. */
    private final List<Runnable> closeHooks = new ArrayList<>();

    /** Tasks waiting for the Java client's pong to the ping sent with their id. */
    private final Map<Integer, Runnable> barriers = new HashMap<>();
    /**
     * Plain counter and map; dispatchJavaNow reads them on the session thread.
     */
    private int nextBarrierId = BARRIER_ID_BASE;

    /**
     * Static, so each unconsumed class is logged once per process, across all sessions.
     */
    private static final Set<Class<?>> reportedUnconsumed = ConcurrentHashMap.newKeySet();

    /** First ping id used for barriers; pongs at or above it are ours. */
    public static final int BARRIER_ID_BASE = 1095827456;

    public TalrorixSession(ServerTarget target, Account account) {
        this.target = target;
        this.account = account;
        this.registry = Modules.registry();
    }

    public ServerTarget target() { return target; }

    public Account account() { return account; }

    public TranslatorRegistry registry() { return registry; }

    public void attachBedrock(BedrockLink bedrock) { this.bedrock = bedrock; }

    public void attachJava(JavaLink java) { this.java = java; }

    public BedrockLink bedrock() { return bedrock; }

    public JavaLink java() { return java; }

    /** The Bedrock link's executor (the session thread). */
    public Executor executor() { return bedrock.executor(); }

    /** Whether the current thread is the session thread. */
    public boolean onSessionThread() { return bedrock != null && bedrock.inExecutor(); }

    /** Send a packet to the Bedrock side. No-op after the session closed. */
    public void sendBedrock(BedrockPacket packet) {
        if (!closed.get()) {
            bedrock.send(packet);
        }
    }

    /** The same, written and flushed right away. No-op after the session closed. */
    public void sendBedrockNow(BedrockPacket packet) {
        if (!closed.get()) {
            bedrock.sendImmediately(packet);
        }
    }

    /** Send a packet to the Java client. No-op after the session closed. */
    public void sendJava(Packet<?> packet) {
        if (!closed.get()) {
            java.send(this, packet);
        }
    }

    public int protocol() { return bedrock.protocolVersion(); }

    public BedrockCodecHelper codecHelper() { return bedrock.codecHelper(); }

    /** The Java side's registry access. */
    public RegistryAccess registryAccess() { return java.registryAccess(); }

    /** The Bedrock start-game packet; {@code null} until captured. */
    public StartGamePacket startGame() { return startGame; }

    public void startGame(StartGamePacket startGame) { this.startGame = startGame; }

    /** Get-or-create per-session state for a module. */
    @SuppressWarnings("unchecked")
    public <T> T state(Class<T> type) {
        Object state = states.get(type);
        if (state == null) {
            try {
                // Any failure to find or invoke a no-arg constructor surfaces as
                // IllegalStateException.
                state = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("session state " + type.getName()
                        + " needs a no-arg constructor", e);
            }
            states.put(type, state);
        }
        return (T) state;
    }

    /** Get-or-create state minted by the caller-supplied factory (for modules needing constructor args). */
    @SuppressWarnings("unchecked")
    public <T> T state(Class<T> type, Supplier<T> factory) {
        T state = (T) states.get(type);
        if (state == null) {
            // The factory runs only on the first request; later calls return the stored instance
            // and ignore their factory.
            state = factory.get();
            states.put(type, state);
        }
        return state;
    }

    // ---- Dispatch ----

    /** Translate a packet from the Bedrock side. */
    public void dispatchBedrock(BedrockPacket packet) {
        if (closed.get()) return;
        if (!registry.handlesBedrock(packet.getClass())) {
            // Count packet types no translator handles.
            String type = packet.getClass().getSimpleName();
            // Strips the six-character "Packet" suffix, so TextPacket is counted as
            // "unhandled.bedrock.Text". Dispatch still happens afterwards.
            DebugStats.inc("unhandled.bedrock." + (type.endsWith("Packet") ? type.substring(0, type.length() - 6) : type));
        }
        try {
            // A failing translator is logged here, and the session keeps processing later packets.
            registry.dispatchBedrock(this, packet);
        } catch (Throwable t) {
            Talrorix.LOG.error("Failed to translate Bedrock {}", packet.getPacketType(), t);
        }
    }

    /** Translate a packet from the Java side, hopping onto the session thread if needed. */
    public void dispatchJava(Packet<?> packet) {
        if (closed.get()) return;
        // Already on the session thread, so the packet runs inline. Otherwise it is queued behind
        // whatever the executor already holds.
        if (onSessionThread()) {
            dispatchJavaNow(packet);
        } else {
            executor().execute(() -> dispatchJavaNow(packet));
        }
    }

    /**
     * Run {@code task} once the Java client answers a ping sent after everything
     * queued for it so far.
     */
    public void afterClientApplied(Runnable task) {
        int id = nextBarrierId++;
        // Ids stay within BARRIER_ID_BASE to MAX_VALUE - 1, so they never fall below the base that
        // marks a pong as ours.
        if (nextBarrierId == Integer.MAX_VALUE) nextBarrierId = BARRIER_ID_BASE; // wrap back to the base
        barriers.put(id, task);
        // After close sendJava does nothing, so the ping is never sent and this task never runs.
        sendJava(new ClientboundPingPacket(id));
    }

    private void dispatchJavaNow(Packet<?> packet) {
        // Checked again because the session may have closed between queuing and running.
        if (closed.get()) return;
        // Pongs to our own barrier pings run their task and go no further.
        if (packet instanceof ServerboundPongPacket pong && pong.getId() >= BARRIER_ID_BASE) {
            // Removed so a repeated pong does nothing. A pong at or above the base with no waiting
            // task is still swallowed.
            Runnable task = barriers.remove(pong.getId());
            if (task != null) {
                try {
                    task.run();
                } catch (Throwable t) {
                    Talrorix.LOG.error("Barrier task failed", t);
                }
            }
            return;
        }
        try {
            if (!registry.dispatchJavaConsumed(this, packet)) {
                String id = packet.type().id().getPath();
                if (packet instanceof ServerboundCustomPayloadPacket custom) {
                    // Custom payloads are split by their payload type id, appended after a dot.
                    id = id + "." + custom.payload().type().id();
                }
                DebugStats.inc("unhandled.java." + id);
                // Log each unconsumed packet class only once.
                if (reportedUnconsumed.add(packet.getClass())) {
                    Talrorix.LOG.debug("No translator consumed Java {}", packet.type());
                }
            }
        } catch (Throwable t) {
            Talrorix.LOG.error("Failed to translate Java {}", packet.type(), t);
        }
    }

    /** Fire {@link TranslatorModule#onSessionStart} on every module. */
    public void fireStart() {
        for (TranslatorModule module : Modules.all()) {
            try {
                module.onSessionStart(this);
            } catch (Throwable t) {
                Talrorix.LOG.error("Module {} failed to start", module.getClass().getSimpleName(), t);
            }
        }
    }

    // ---- Lifecycle ----

    public boolean isClosed() { return closed.get(); }

    /** The reason the session ended, or {@code null} while it is open. */
    public Component disconnectReason() { return disconnectReason; }

    /** Whether the session ended through {@link #handOver}. */
    public boolean isHandedOver() { return handedOver; }

    /** Run {@code hook} once this session ends — now on the calling thread if it already has. */
    public void whenClosed(Runnable hook) {
        synchronized (closeHooks) {
            // The same lock disconnect and handOver flip the flag under: a hook added here either
            // lands before the flip or runs inline below.
            if (!closed.get()) {
                closeHooks.add(hook);
                return;
            }
        }
        runHook(hook);
    }

    private void runCloseHooks() {
        List<Runnable> hooks;
        synchronized (closeHooks) {
            // Copied and cleared under the lock, then run outside it, so a slow hook does not
            // block other threads registering.
            hooks = new ArrayList<>(closeHooks);
            closeHooks.clear();
        }
        hooks.forEach(TalrorixSession::runHook);
    }

    private static void runHook(Runnable hook) {
        try {
            hook.run();
        } catch (Throwable t) {
            Talrorix.LOG.error("Session close hook failed", t);
        }
    }

    /** Close both legs with the given reason. Idempotent. */
    public void disconnect(Component reason) {
        // Flip the flag under the lock whenClosed registers under, so no hook is missed.
        synchronized (closeHooks) {
            // Only the first of disconnect or handOver proceeds. isClosed turns true before
            // disconnectReason is set.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
        }
        this.disconnectReason = reason;
        DebugStats.note("session.disconnectReason", reason.getString());
        Talrorix.LOG.info("Bedrock session to {} ended: {}", target, reason.getString());
        // Order matters: modules end first, then the links close, then hooks run, and states are
        // dropped last, so all of them can still read state.
        for (TranslatorModule module : Modules.all()) {
            try {
                module.onSessionEnd(this);
            } catch (Throwable t) {
                Talrorix.LOG.error("Module {} failed to stop", module.getClass().getSimpleName(), t);
            }
        }
        if (java != null) {
            java.close(reason);
        }
        if (bedrock != null) {
            bedrock.close(reason.getString());
        }
        runCloseHooks();
        dropStates();
    }

    /** Drop all module states on the session thread, or right here if its executor is gone. */
    private void dropStates() {
        BedrockLink b = bedrock;
        if (b == null) {
            states.clear();
            return;
        }
        try {
            // Queued behind tasks already on the executor that may still read states.
            b.executor().execute(states::clear);
        } catch (RuntimeException e) {
            states.clear(); // executor already down — nothing will touch it again
        }
    }

    /** End the Bedrock leg and leave the Java leg open. Idempotent. */
    public void handOver(Component reason) {
        synchronized (closeHooks) {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
        }
        // Same sequence as disconnect, except the Java link is left open.
        this.handedOver = true;
        this.disconnectReason = reason;
        DebugStats.note("session.disconnectReason", reason.getString());
        Talrorix.LOG.info("Bedrock session to {} handed over: {}", target, reason.getString());
        for (TranslatorModule module : Modules.all()) {
            try {
                module.onSessionEnd(this);
            } catch (Throwable t) {
                Talrorix.LOG.error("Module {} failed to stop", module.getClass().getSimpleName(), t);
            }
        }
        if (bedrock != null) {
            bedrock.close(reason.getString());
        }
        runCloseHooks();
        dropStates();
    }
}
