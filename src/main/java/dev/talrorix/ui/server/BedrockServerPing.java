package dev.talrorix.ui.server;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.BedrockPinger;
import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.bedrock.Transport;
import dev.talrorix.bedrock.transport.NetherNetSupport;
import dev.talrorix.bridge.BedrockAddress;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.ServerTarget;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.util.Util;

/**
 * Status ping for Bedrock server-list entries: paints the answer into the
 * entry's {@link ServerData} and keeps it for later lookups.
 */
public final class BedrockServerPing {

    /**
     * The same five-second timeout also bounds the Bedrock pings that edition detection sends.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(5);

    private static final Component CANT_RESOLVE = Component.translatable("multiplayer.status.cannot_resolve")
            .withColor(0xFFFF0000);
    private static final Component CANT_CONNECT = Component.translatable("multiplayer.status.cannot_connect")
            .withColor(0xFFFF0000);

    // Weak keys, so a row that left the list does not keep its ServerData alive.
    private static final Map<ServerData, BedrockPinger.PingResult> RESULTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    // Rows that changed and want one repaint; consumed by takeRefresh.
    private static final Set<ServerData> NEEDS_REFRESH =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Warning for rows that need NetherNet when it cannot run here. */
    private static final Component NETHERNET_UNAVAILABLE = Component.translatableWithFallback(
            "talrorix.ui.server.nethernet_unavailable",
            "NetherNet cannot run on this system. Set Transport to Auto to join over RakNet.");

    // NetherNet support is checked once, off the calling thread.
    private static final AtomicBoolean NETHERNET_CHECK = new AtomicBoolean();
    /**
     * This starts true, so rows offer NetherNet until the background check reports that it cannot
     * run.
     */
    private static volatile boolean netherNet = true;

    private BedrockServerPing() {
    }

    /**
     * Pings one host. On success {@code onPong} runs with the row painted;
     * the ping future sits in {@code pending} while it is in flight.
     *
     * <p>An unparsable or unresolvable address and a failed ping both leave
     * an unreachable row.
     */
    public static void start(ServerData data, Runnable onPong, Set<CompletableFuture<?>> pending) {
        // This counts every call, including pings that stop early on a bad or unknown address.
        DebugStats.inc("frontend.pings");

        ServerTarget target = BedrockAddress.parse(data.name, data.ip);
        if (target == null) {
            unreachable(data, true);
            return;
        }
        // Resolve up front so an unknown host reads as such rather than as
        // a host that did not answer.
        try {
            InetAddress.getByName(target.host());
        } catch (UnknownHostException e) {
            unreachable(data, true);
            return;
        }

        data.motd = Component.translatable("multiplayer.status.pinging");
        data.playerList = List.of();

        // The row already reads "pinging" here, so a slow host shows as pending rather than as
        // stale data.
        CompletableFuture<BedrockPinger.PingResult> ping = BedrockPinger.ping(target.host(), target.port(), TIMEOUT);
        pending.add(ping);
        ping.whenComplete((result, error) -> {
            // The future leaves the pending set on every outcome: success, failure or
            // cancellation.
            pending.remove(ping);

            if (error != null) {
                // Unwrap before deciding what the failure means.
                Throwable cause = error instanceof CompletionException
                        && error.getCause() != null ? error.getCause() : error;

                if (cause instanceof CancellationException) {
                    // Cancelled by the caller, not the host's fault.
                    data.setState(ServerData.State.INITIAL);
                    return;
                }

                Talrorix.LOG.debug("Bedrock ping of {} failed: {}", target, cause.toString());
                unreachable(data, false);
                return;
            }
            // The row is painted before the callback runs, so the callback sees the new state.
            apply(data, result);
            onPong.run();
        });
    }

    /** Paints a ping result into the row and remembers it. */
    public static void apply(ServerData data, BedrockPinger.PingResult result) {
        // This is stored first so that settingsChanged and result() can see the row.
        RESULTS.put(data, result);
        data.motd = BedrockFormatting.motd(result.motd(), result.subMotd());
        data.version = versionText(result);

        boolean compatible = isCompatible(result.protocol());
        int javaProtocol = SharedConstants.getCurrentVersion().protocolVersion();
        // Joinable rows carry our own protocol so the list shows no mismatch;
        // the rest keep theirs, negated where it would equal ours.
        boolean joinable = compatible || isNewer(result.protocol());
        // Suppose our protocol is 770. A compatible or newer row is painted as 770. An older row
        // reporting 560 stays 560. An incompatible row that happens to report 770 becomes -770, so
        // it never looks like a match.
        int painted = joinable
                ? javaProtocol
                : result.protocol() == javaProtocol ? -result.protocol() : result.protocol();
        data.protocol = painted;
        if (result.players() < 0 || result.maxPlayers() < 0) {
            // Unknown, not zero: the row reads "unknown" rather than
            // advertising an empty server.
            data.players = null;
            data.status = Component.translatable("multiplayer.status.unknown")
                    .withStyle(ChatFormatting.DARK_GRAY);
        } else {
            data.players = new ServerStatus.Players(result.maxPlayers(), result.players(), List.of());
            data.status = ServerStatusPinger.formatPlayerCount(result.players(), result.maxPlayers());
        }
        data.playerList = details(result, compatible, joinVia(result));

        // Negative latencies are clamped to zero.
        data.ping = Math.max(0L, result.latencyMs());
        DebugStats.inc("frontend.pingAnswers");
    }

    /** Whether Talrorix supports {@code protocol}; unknown (non-positive)
     *  protocols count as supported. */
    public static boolean isCompatible(int protocol) {
        // A protocol of 0 or -1 means the pong carried none, and the row is still treated as
        // joinable.
        return protocol <= 0 || BedrockVersion.isSupported(protocol);
    }

    // Protocols above this one are newer than what Talrorix translates.
    private static final int SUPPORTED_NEWEST = 2259;

    /** Whether {@code protocol} is newer than what Talrorix translates. Such
     *  rows stay joinable. */
    public static boolean isNewer(int protocol) {
        // The bound is exclusive: exactly 2259 is not newer. Newer rows are incompatible but still
        // joinable.
        return protocol > SUPPORTED_NEWEST;
    }

    /** The ping result a row last painted, if any. */
    public static BedrockPinger.PingResult result(ServerData data) {
        return RESULTS.get(data);
    }

    /**
     * {@code true} once when the row changed since the last call and should
     * be repainted.
     */
    public static boolean takeRefresh(ServerData data) {
        return NEEDS_REFRESH.remove(data);
    }

    /** The version line a Bedrock row carries. */
    static Component versionText(BedrockPinger.PingResult result) {
        // A null or blank version shows as "?".
        String version = result.version() == null || result.version().isBlank() ? "?" : result.version();
        return Component.translatableWithFallback(
                "talrorix.ui.server.version", "Bedrock %s", version);
    }

    /** Whether NetherNet can run here. Checked once on an I/O thread; until
     *  the check answers this reports {@code true}, and a negative answer
     *  rebuilds every row via {@link #settingsChanged}. */
    static boolean netherNetAvailable() {
        // Only the first caller starts the check. Every caller, including that one, gets the
        // current value, which stays true until the check has answered.
        if (NETHERNET_CHECK.compareAndSet(false, true)) {
            CompletableFuture.runAsync(() -> {
                netherNet = NetherNetSupport.available();
                if (!netherNet) {
                    // This runs on the I/O thread and rebuilds every stored row under the RESULTS
                    // lock.
                    settingsChanged();
                }
            }, Util.nonCriticalIoPool());
        }
        return netherNet;
    }

    /**
     * How this row would be joined and, when that cannot work, why. Rows
     * answering on port 7551 always go over NetherNet.
     */
    public static JoinVia joinVia(BedrockPinger.PingResult result) {
        // Port 7551 ignores the transport setting entirely.
        if (result.port() == BedrockVersion.NETHERNET_LAN_PORT) {
            return new JoinVia(Transport.NETHERNET,
                    netherNetAvailable() ? null : NETHERNET_UNAVAILABLE);
        }
        Transport setting = TalrorixConfig.get().transport;
        // NetherNet availability only matters where NetherNet could be chosen.
        boolean netherNetMatters = setting == Transport.NETHERNET
                || (setting != Transport.RAKNET && result.transport() == Transport.NETHERNET);
        return joinVia(setting, result, !netherNetMatters || netherNetAvailable());
    }

    /** The decision, given whether NetherNet can run here. */
    public static JoinVia joinVia(Transport setting, BedrockPinger.PingResult result,
            boolean netherNetAvailable) {
        boolean probeAnswered = result.transport() == Transport.NETHERNET;
        // A null setting behaves as Auto.
        return switch (setting == null ? Transport.AUTO : setting) {
            case RAKNET -> new JoinVia(Transport.RAKNET, result.rakNetAnswered() ? null
                    : Component.translatableWithFallback("talrorix.ui.server.no_raknet",
                            "This server does not accept RakNet. Set Transport to Auto to join it."));
            case NETHERNET -> new JoinVia(Transport.NETHERNET,
                    !netherNetAvailable ? NETHERNET_UNAVAILABLE
                            : probeAnswered ? null
                            : Component.translatableWithFallback("talrorix.ui.server.no_nethernet",
                                    "This server does not accept NetherNet. Set Transport to Auto to join it."));
            // Auto picks NetherNet only when the probe answered and NetherNet can run here.
            // Otherwise it falls back to RakNet, with a warning only if RakNet did not answer
            // either.
            case AUTO -> probeAnswered && netherNetAvailable
                    ? new JoinVia(Transport.NETHERNET, null)
                    : new JoinVia(Transport.RAKNET, result.rakNetAnswered() ? null
                            : Component.translatableWithFallback("talrorix.ui.server.nethernet_only",
                                    "This server only accepts NetherNet, which cannot run on this system."));
        };
    }

    public record JoinVia(Transport transport, Component warning) {
    }

    /**
     * The transport setting changed: every row's details depend on it, so
     * rebuild them and mark the rows for a repaint.
     */
    public static void settingsChanged() {
        // Iterating a synchronized map's view requires holding the map's own lock. Without it,
        // concurrent puts or removes could break the loop.
        synchronized (RESULTS) {
            for (Map.Entry<ServerData, BedrockPinger.PingResult> entry : RESULTS.entrySet()) {
                ServerData data = entry.getKey();
                BedrockPinger.PingResult result = entry.getValue();
                // Compatibility is recomputed from the stored protocol. Only the join decision can
                // differ from the last paint.
                data.playerList = details(result, isCompatible(result.protocol()), joinVia(result));
                NEEDS_REFRESH.add(data);
            }
        }
    }

    /**
     * Anything but NetherNet, null included, is named RakNet.
     */
    static Component transportName(Transport transport) {
        return transport == Transport.NETHERNET
                ? Component.translatableWithFallback("talrorix.ui.transport.nethernet", "NetherNet")
                : Component.translatableWithFallback("talrorix.ui.transport.raknet", "RakNet");
    }

    /** The tooltip lines of a Bedrock row: game mode, world, version,
     *  transport and any warnings. */
    static List<Component> details(BedrockPinger.PingResult result, boolean compatible, JoinVia via) {
        List<Component> lines = new ArrayList<>();
        if (result.gameMode() != null && !result.gameMode().isBlank()) {
            lines.add(Component.translatableWithFallback(
                    "talrorix.ui.server.game_mode", "Game mode: %s", result.gameMode()));
        }
        String level = BedrockFormatting.strip(result.subMotd());
        if (!level.isBlank()) {
            lines.add(Component.translatableWithFallback(
                            "talrorix.ui.server.level", "World: %s", level)
                    .withStyle(ChatFormatting.GRAY));
        }
        MutableComponent version = Component.translatableWithFallback(
                "talrorix.ui.server.protocol", "%s (protocol %s)",
                versionText(result), result.protocol() > 0 ? Integer.toString(result.protocol()) : "?");
        lines.add(version.withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatableWithFallback(
                        "talrorix.ui.server.via", "Joins over %s", transportName(via.transport()))
                .withStyle(ChatFormatting.GRAY));
        // The warning is copied before styling, so the shared warning components are never
        // restyled.
        if (via.warning() != null) {
            lines.add(CommonComponents.EMPTY);
            lines.add(via.warning().copy().withStyle(ChatFormatting.YELLOW));
        }
        if (!compatible) {
            lines.add(CommonComponents.EMPTY);
            // Protocols of 0 or below are always compatible, so this branch only sees real
            // protocols.
            String supportedRange = "1.26.60 - 1.26.70";
            boolean newer = isNewer(result.protocol());
            lines.add((newer
                    ? Component.translatableWithFallback(
                            "talrorix.ui.server.newer", "Newer than Talrorix's Bedrock %s",
                            supportedRange)
                    : Component.translatableWithFallback(
                            "talrorix.ui.server.older", "Older than Talrorix's Bedrock %s",
                            supportedRange)).withStyle(ChatFormatting.YELLOW));
            lines.add(newer
                    ? Component.translatableWithFallback("talrorix.ui.server.newer.hint",
                            "Servers that still take older versions let you in; servers on that version only refuse the join.")
                            .withStyle(ChatFormatting.GRAY)
                    : Component.translatableWithFallback("talrorix.ui.server.older.hint",
                            "The server will probably refuse the join.")
                            .withStyle(ChatFormatting.GRAY));
        }
        // Callers receive an unmodifiable list.
        return List.copyOf(lines);
    }

    public static void unreachable(ServerData data, boolean unknownHost) {
        DebugStats.inc("frontend.pingFailures");
        // Dropping the stored result keeps settingsChanged from repainting a failed row as
        // reachable, and makes result() return null for it.
        RESULTS.remove(data);
        data.motd = unknownHost ? CANT_RESOLVE : CANT_CONNECT;
        data.status = CommonComponents.EMPTY;
        data.playerList = List.of();
        data.setState(ServerData.State.UNREACHABLE);
        // Ask for a repaint so the failure shows.
        NEEDS_REFRESH.add(data);
    }
}
