package dev.talrorix.ui.server;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.BedrockPinger;
import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.bridge.BedrockAddress;
import dev.talrorix.bridge.ServerDataExt;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.ServerTarget;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.minecraft.util.Util;

/**
 * Detects whether a server-list entry is a Bedrock server.
 *
 * <p>Entries that name port 19132 or 19133 are pinged over Bedrock first and
 * fall back to the Java ping; all others are pinged over Java first and get
 * a Bedrock ping when Java fails. An entry is adopted as Bedrock only on an
 * actual Bedrock pong.
 */
public final class EditionDetect {

    /** How long {@link #probeAddress} waits for a Java answer before trying
     *  Bedrock. */
    static final long JAVA_TIMEOUT_MS = 4_000;

    /**
     * The value is non-null only while runJavaOnly runs on this thread.
     */
    private static final ThreadLocal<Boolean> JAVA_ONLY = new ThreadLocal<>();

    @FunctionalInterface
    public interface JavaPing {
        void run() throws Exception;
    }

    private EditionDetect() {
    }

    /** Whether the current thread is running a detection Java ping, which
     *  must stay a plain Java ping. */
    public static boolean javaOnly() {
        return JAVA_ONLY.get() != null;
    }

    private static void runJavaOnly(JavaPing ping) throws Exception {
        JAVA_ONLY.set(Boolean.TRUE);
        try {
            ping.run();
        } finally {
            // Removing it in finally keeps a pooled thread from staying marked after a ping
            // throws.
            JAVA_ONLY.remove();
        }
    }

    private static final Function<ServerTarget, CompletableFuture<BedrockPinger.PingResult>> BEDROCK_PING =
            target -> BedrockPinger.ping(target.host(), target.port(), BedrockServerPing.TIMEOUT);

    /** Whether detection concerns this entry: enabled, a plain entry not
     *  already Bedrock, not chosen by hand, and with an address Bedrock can
     *  parse. */
    public static boolean eligible(ServerData data) {
        // The parse ignores the entry name, so only the address decides eligibility.
        return data != null
                && TalrorixConfig.get().detectBedrockServers
                && data.type() == ServerData.Type.OTHER
                && !ServerEdition.isBedrock(data)
                && !ServerEdition.chosenByHand(data)
                && BedrockAddress.parse(null, data.ip) != null;
    }

    /** Whether the Bedrock probe should run first: only when the address
     *  names port 19132 or 19133 explicitly. */
    public static boolean bedrockFirst(String address) {
        // An address without a port always goes Java first, whatever the default port would be.
        if (!ServerEdition.hasExplicitPort(address)) {
            return false;
        }
        int port = ServerEdition.bedrockPort(address);
        return port == BedrockVersion.DEFAULT_PORT || port == BedrockVersion.DEFAULT_PORT_V6;
    }

    /**
     * Starts detection for one row, replacing any earlier check of it. The
     * order follows {@link #bedrockFirst}. On a Bedrock pong the row is
     * adopted, then {@code persist} and {@code onPong} run.
     */
    public static void ping(Tracker tracker, ServerData data, Runnable persist,
                            Runnable onPong, JavaPing javaPing) {
        // Each call gets a fresh check and a fresh Bedrock try. Answers for the check it replaces
        // fail current() and are dropped.
        Check check = new Check(persist, onPong, new AtomicBoolean());
        tracker.checks.put(data, check);
        if (bedrockFirst(data.ip)) {
            data.motd = Component.translatable("multiplayer.status.pinging");
            data.playerList = List.of();
            // The Java ping follows only if Bedrock misses.
            tryBedrock(tracker, data, check,
                    () -> tracker.io.execute(() -> java(tracker, data, check, javaPing)));
            return;
        }

        java(tracker, data, check, javaPing);
    }

    private static void java(Tracker tracker, ServerData data, Check check, JavaPing javaPing) {
        // A check that has been replaced or cancelled does not ping at all.
        if (!tracker.current(data, check)) {
            return;
        }
        try {
            runJavaOnly(javaPing);
        } catch (UnknownHostException e) {
            // An unknown host gets no Bedrock try.
            BedrockServerPing.unreachable(data, true);
        } catch (Exception e) {
            // Java failed: try Bedrock before calling the row unreachable.
            Talrorix.LOG.debug("Java status ping of {} failed: {}", data.ip, e.toString());
            // False means the Bedrock try was already used, so the row is marked unreachable at
            // once. On a Bedrock miss, onMiss marks it instead.
            if (!tryBedrock(tracker, data, check, () -> BedrockServerPing.unreachable(data, false))) {
                BedrockServerPing.unreachable(data, false);
            }
        }
    }

    /** The Java ping of this row failed: run the Bedrock stage if it has not
     *  run yet. No-op for rows without a check. */
    public static void javaFailed(Tracker tracker, ServerData data) {
        Check check = tracker.checks.get(data);
        if (check != null) {
            // With no onMiss, a Bedrock miss leaves the row as the Java failure painted it.
            tryBedrock(tracker, data, check, null);
        }
    }

    /** The once-per-check Bedrock stage: adopt on a pong, otherwise run
     *  {@code onMiss}. False when this check already spent its try. A
     *  cancelled ping puts the row back to its initial state. */
    private static boolean tryBedrock(Tracker tracker, ServerData data, Check check,
                                      Runnable onMiss) {
        // This guarantees at most one Bedrock ping per check, even when java() and javaFailed
        // race.
        if (!check.bedrockTried().compareAndSet(false, true)) {
            return false;
        }
        ServerTarget target = BedrockAddress.parse(data.name, data.ip);
        // An unparsable address spends the try and counts as a miss.
        if (target == null) {
            if (onMiss != null) {
                onMiss.run();
            }
            return true;
        }

        DebugStats.inc("frontend.detectPings");
        CompletableFuture<BedrockPinger.PingResult> ping = tracker.bedrock.apply(target);
        tracker.pending.add(ping);
        ping.whenComplete((result, error) -> {
            tracker.pending.remove(ping);

            Throwable cause = error instanceof CompletionException
                    && error.getCause() != null ? error.getCause() : error;
            // Cancellation is handled before the staleness check, so even a replaced check resets
            // its row to INITIAL.
            if (cause instanceof CancellationException) {
                data.setState(ServerData.State.INITIAL);
                return;
            }
            if (!tracker.current(data, check)) {
                return;
            }
            if (error != null) {
                if (onMiss != null) {
                    onMiss.run();
                }
                return;
            }
            adopt(data, check, result);
        });
        return true;
    }

    private static void adopt(ServerData data, Check check, BedrockPinger.PingResult result) {
        // The row is marked Bedrock before it is painted and persisted, so the saved entry is
        // Bedrock.
        ServerDataExt.setBedrock(data, true);
        BedrockServerPing.apply(data, result);
        DebugStats.inc("frontend.bedrockDetected");
        Talrorix.LOG.info("{} answered as a Bedrock server; its server-list entry is now a Bedrock entry", data.ip);
        check.persist().run();
        check.onPong().run();
    }

    /**
     * Java status ping of {@code address}, then a Bedrock ping if Java did
     * not answer within {@link #JAVA_TIMEOUT_MS}. Resolves {@code true} only
     * on a Bedrock answer; an unresolvable host stays Java. The Java pinger
     * is cleared either way.
     */
    public static CompletableFuture<Boolean> probeAddress(String address,
                                                          EventLoopGroupHolder group) {
        return probeAddress(address, group, BEDROCK_PING, Util.nonCriticalIoPool());
    }

    static CompletableFuture<Boolean> probeAddress(String address,
                                                   EventLoopGroupHolder group,
                                                   Function<ServerTarget, CompletableFuture<BedrockPinger.PingResult>> bedrock,
                                                   Executor io) {
        ServerTarget target = BedrockAddress.parse(null, address);
        if (target == null || !TalrorixConfig.get().detectBedrockServers) {
            return CompletableFuture.completedFuture(false);
        }
        ServerStatusPinger pinger = new ServerStatusPinger();
        // This is a throwaway entry used only to carry the probe's Java ping.
        ServerData data = new ServerData("", address, ServerData.Type.OTHER);
        CompletableFuture<Boolean> stayJava = new CompletableFuture<>();
        io.execute(() -> {
            try {
                InetAddress.getByName(target.host());
            } catch (UnknownHostException e) {
                // Unresolvable: leave it to the Java path.
                stayJava.complete(true);
                return;
            }
            try {
                // A Java status answer keeps the entry Java.
                runJavaOnly(() -> pinger.pingServer(data, () -> {}, () -> stayJava.complete(true), group));
            } catch (Exception e) {
                // A Java ping that throws counts as no answer and leads to the Bedrock ping.
                stayJava.complete(false);
            }
        });
        // Whichever completes first wins. After 4000 ms with no answer, the probe counts as a Java
        // failure, and later completions are ignored.
        return stayJava.completeOnTimeout(false, JAVA_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .thenCompose(java -> {
                    // The Java pinger is cleared before branching, so neither branch leaves it
                    // open.
                    pinger.removeAll();
                    if (java) {
                        return CompletableFuture.completedFuture(false);
                    }
                    DebugStats.inc("frontend.detectPings");
                    // An error or a null result both resolve to false.
                    return bedrock.apply(target).handle((result, error) -> error == null && result != null);
                });
    }

    /** Per-screen detection state: the latest check of each row, weakly
     *  keyed, so only the newest check may change its row. */
    public static final class Tracker {
        private final Map<ServerData, Check> checks =
                Collections.synchronizedMap(new WeakHashMap<>());
        private final Set<CompletableFuture<?>> pending;
        private final Function<ServerTarget, CompletableFuture<BedrockPinger.PingResult>> bedrock;
        private final Executor io;

        /** {@code pending} receives the Bedrock ping futures while they are
         *  in flight. */
        public Tracker(Set<CompletableFuture<?>> pending) {
            this(pending, BEDROCK_PING, Util.nonCriticalIoPool());
        }

        Tracker(Set<CompletableFuture<?>> pending,
                Function<ServerTarget, CompletableFuture<BedrockPinger.PingResult>> bedrock,
                Executor io) {
            this.pending = pending;
            this.bedrock = bedrock;
            this.io = io;
        }

        /** Forget all checks; answers still in flight no longer apply. */
        public void cancelAll() {
            // In-flight futures are not cancelled. Their answers simply fail current() and change
            // nothing.
            checks.clear();
        }

        private boolean current(ServerData data, Check check) {
            // The comparison is by identity: only the exact check stored for the row counts.
            return checks.get(data) == check;
        }
    }

    private record Check(Runnable persist, Runnable onPong, AtomicBoolean bedrockTried) {
    }
}
