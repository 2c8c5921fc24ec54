/*
 * Runs a repeating LAN scan on one UDP socket bound to an ephemeral port on the shared event loop
 * group. Each tick sends two RakNet unconnected pings and one encrypted NetherNet discovery
 * request to every target. Every datagram that comes back is tried first as a RakNet pong, then as
 * a NetherNet answer, and each match becomes a PingResult handed to the consumer on the event loop
 * thread. The channel and the tick are stored only once the bind completes, so close can run
 * before, during or after binding. query wraps all this in a one-shot future for a single host.
 */
package dev.talrorix.bedrock.transport;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.BedrockPinger;
import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.bedrock.Transport;
import dev.talrorix.debug.DebugStats;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.Future;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.cloudburstmc.netty.channel.nethernet.signaling.PongData;
import org.cloudburstmc.netty.channel.nethernet.signaling.ServerData;

/**
 * Finds Bedrock servers on the local network: RakNet unconnected pings to ports 19132 and 19133,
 * plus encrypted NetherNet discovery requests to port 7551, sent every {@code INTERVAL_MS} to the
 * broadcast addresses or to the given hosts.
 */
public final class LanDiscovery implements AutoCloseable {

    /** Port 7551 is the NetherNet discovery port. */
    public static boolean isNetherNetLan(String host, int port) {
        return port == BedrockVersion.NETHERNET_LAN_PORT;
    }

    /**
     * Period between send rounds; the first round goes out as soon as the socket is bound, with no
     * initial delay.
     */
    private static final long INTERVAL_MS = 1500;

    /**
     * Called on the channel's event loop thread for each decoded answer; there is no
     * de-duplication, so a server that answers every round is reported every round.
     */
    private final Consumer<BedrockPinger.PingResult> found;
    /** Random id sent with our discovery requests; answers carrying it are our own. */
    private final long networkId = ThreadLocalRandom.current().nextLong();
    /** Reference point for the timestamps in the RakNet pings. */
    private final long start = System.nanoTime();

    /** Hosts to ask directly, or {@code null} to broadcast on every local network. */
    private final Set<InetAddress> targets;

    /**
     * Written by the bind listener and read by broadcast and close on other threads, hence
     * volatile; it stays null until binding succeeds.
     */
    private volatile Channel channel;
    private volatile ScheduledFuture<?> task;
    /**
     * Also makes onDatagram drop answers that arrive after close but before the channel has
     * finished closing.
     */
    private volatile boolean closed;
    /** Nanoseconds of the latest broadcast; NetherNet round trips are measured from it. */
    private volatile long lastBroadcast = System.nanoTime();

    private LanDiscovery(Consumer<BedrockPinger.PingResult> found,
            Set<InetAddress> targets) {
        this.found = found;
        this.targets = targets;
    }

    /**
     * Starts broadcasting until {@linkplain #close closed}. Found servers are published through
     * {@code found} as they answer, already tagged with their {@link Transport}.
     *
     * <p>A failure to bind a socket is logged and otherwise ignored.
     */
    public static LanDiscovery start(Consumer<BedrockPinger.PingResult> found) {
        return start(found, null);
    }

    /**
     * Asks {@code host} directly instead of the broadcast addresses. Completes with the first
     * NetherNet answer, or exceptionally with a {@link TimeoutException} after {@code timeout}.
     */
    public static CompletableFuture<BedrockPinger.PingResult> query(InetAddress host, Duration timeout) {
        CompletableFuture<BedrockPinger.PingResult> result = new CompletableFuture<>();
        // Only NetherNet answers complete the future; RakNet pongs from the same host are ignored.
        // complete is first-wins, so later answers change nothing.
        LanDiscovery discovery = start(ping -> {
            if (ping.transport() == Transport.NETHERNET) {
                result.complete(ping);
            }
        }, Set.of(host));
        // If an answer has already completed the future this has no effect; otherwise it fails the
        // future, which triggers the close below.
        NetLoops.group().schedule(() -> result.completeExceptionally(
                new TimeoutException("No NetherNet discovery answer from " + host)),
                timeout.toMillis(), TimeUnit.MILLISECONDS);
        // Closing on any outcome stops the repeating sends and frees the socket, whichever of the
        // answer or the timeout came first.
        result.whenComplete((ping, error) -> discovery.close());
        return result;
    }

    private static LanDiscovery start(Consumer<BedrockPinger.PingResult> found,
            Set<InetAddress> targets) {
        // Returned before the bind finishes; channel and task stay null until the listener below
        // runs.
        LanDiscovery discovery = new LanDiscovery(found, targets);
        new Bootstrap()
                .group(NetLoops.group())
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                        discovery.onDatagram(packet);
                    }
                })
                .bind(0)
                .addListener((Future<? super Void> future) -> {
                    if (!future.isSuccess()) {
                        Talrorix.LOG.warn("LAN discovery could not open a socket", future.cause());
                        return;
                    }
                    // The cast holds because this listener is attached to the future returned by
                    // bind.
                    Channel channel = ((ChannelFuture) future).channel();
                    discovery.channel = channel;
                    // Checked after channel is published: a close that ran earlier saw no channel,
                    // so the channel is closed here, while a later close finds the channel itself.
                    if (discovery.closed) {
                        channel.close();
                        return;
                    }
                    // Scheduled on the channel's own event loop, so rounds never overlap each
                    // other or the inbound handler.
                    discovery.task = channel.eventLoop().scheduleAtFixedRate(
                            discovery::broadcast, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
                });
        return discovery;
    }

    private void broadcast() {
        Channel ch = channel;
        // Skips the round if the socket is not set yet or is already closed; the tick keeps firing
        // until close cancels it.
        if (ch == null || !ch.isActive()) {
            return;
        }
        // Stamped before any send, so a NetherNet answer is timed from the latest round even when
        // it replies to an earlier one.
        lastBroadcast = System.nanoTime();
        // With no fixed targets the broadcast addresses are looked up again every round, so
        // interfaces that come up later are included.
        for (InetAddress address : targets != null ? targets : broadcastAddresses()) {
            // Each packet gets a freshly encoded buffer, because the channel releases a written
            // DatagramPacket's content after sending it.
            ch.write(new DatagramPacket(RakNetPing.encode(ch.alloc(), start),
                    new InetSocketAddress(address, BedrockVersion.DEFAULT_PORT)));
            ch.write(new DatagramPacket(RakNetPing.encode(ch.alloc(), start),
                    new InetSocketAddress(address, BedrockVersion.DEFAULT_PORT_V6)));

            // Request layout, 18 bytes, little-endian: a 2-byte packet id of 0, our 8-byte
            // networkId, then 8 zero bytes.
            ByteBuf request = Unpooled.buffer(2 + 8 + 8);
            request.writeShortLE(0);
            request.writeLongLE(networkId);
            request.writeZero(8);
            try {
                // A failed encryption skips only the NetherNet request for this address; the two
                // RakNet pings are already queued.
                byte[] encrypted = NetherNetConstants.encryptDiscoveryPacket(request);
                ch.write(new DatagramPacket(Unpooled.wrappedBuffer(encrypted),
                        new InetSocketAddress(address, BedrockVersion.NETHERNET_LAN_PORT)));
            } catch (Exception e) {
                Talrorix.LOG.debug("Could not encrypt a NetherNet discovery request", e);
            } finally {
                // The plaintext is released on both paths; the encrypted bytes are a separate
                // array wrapped into the packet the channel owns.
                request.release();
            }
        }
        // One flush sends everything written for every target in this round.
        ch.flush();
    }

    private void onDatagram(DatagramPacket packet) {
        if (closed) {
            return;
        }
        // RakNet is tried first; decode reads only with absolute indexes, so the content is
        // untouched for the NetherNet attempt.
        RakNetPing.Pong pong = RakNetPing.decode(packet, start);
        if (pong != null) {
            StatusLine status = pong.status();
            // A well-formed RakNet pong whose status is not Bedrock is dropped here and never
            // tried as NetherNet.
            if (!status.isBedrock()) {
                return;
            }
            DebugStats.inc("net.lan.raknet");
            String host = pong.sender().getAddress().getHostAddress();
            // The port advertised in the status line wins when it is in 1..65535, e.g. 19132 is
            // reported even if the pong came from another port; 0 or an out-of-range value falls
            // back to the pong's source port.
            int port = status.ipv4Port() > 0 && status.ipv4Port() <= 65535
                    ? status.ipv4Port() : pong.sender().getPort();
            found.accept(new BedrockPinger.PingResult(host, port, status.edition(), status.motd(),
                    status.subMotd(), status.protocol(), status.version(), status.players(),
                    status.maxPlayers(), status.gameMode(), pong.rttMs(), Transport.RAKNET));
            return;
        }
        onNetherNet(packet);
    }

    private void onNetherNet(DatagramPacket packet) {
        ByteBuf decrypted;
        try {
            // Decrypts a duplicate so the packet's own reader index stays where it was.
            decrypted = NetherNetConstants.decryptDiscoveryPacket(packet.content().duplicate());
        } catch (Exception e) {
            // Not encrypted with the discovery key, so it is some other service's chatter.
            return;
        }
        if (decrypted == null) {
            return;
        }
        try {
            int id = decrypted.readUnsignedShortLE();
            long sender = decrypted.readLongLE();
            decrypted.skipBytes(8);
            // Answer header mirrors the request: 2-byte id, 8-byte sender id, 8 skipped bytes.
            // Only id 1 counts, and any packet carrying our own networkId is dropped.
            if (id != 1 || sender == networkId) {
                return;
            }
            PongData data = ServerData.decode(decrypted);
            if (data == null) {
                return;
            }
            DebugStats.inc("net.lan.nethernet");
            String host = ((InetSocketAddress) packet.sender()).getAddress().getHostAddress();
            // Always the fixed discovery port, not the answer's source port.
            int port = BedrockVersion.NETHERNET_LAN_PORT;
            // Timed against lastBroadcast, not against a value in the answer; e.g. an answer 40 ms
            // after the latest round reports 40.
            long rtt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastBroadcast);
            found.accept(new BedrockPinger.PingResult(host, port, "MCPE", data.serverName(),
                    data.levelName(), data.protocol(), data.version(), data.playerCount(),
                    data.maxPlayerCount(), gameModeName(data.gameType()), rtt, Transport.NETHERNET));
        } catch (RuntimeException e) {
            // A truncated or otherwise malformed answer.
            Talrorix.LOG.debug("Malformed NetherNet discovery answer from {}", packet.sender(), e);
        } finally {
            // Runs on every path after a successful decrypt, including the early returns inside
            // the try.
            decrypted.release();
        }
    }

    /**
     * 0, 1, 2 and 6 have names; any other value, e.g. 3, yields an empty string.
     */
    public static String gameModeName(int gameType) {
        return switch (gameType) {
            case 0 -> "Survival";
            case 1 -> "Creative";
            case 2 -> "Adventure";
            case 6 -> "Spectator";
            default -> "";
        };
    }

    /** The limited broadcast plus every IPv4 subnet that has one configured. */
    private static Set<InetAddress> broadcastAddresses() {
        // Insertion-ordered set: the limited broadcast comes first, and a subnet broadcast
        // reported by two interfaces is sent to only once.
        Set<InetAddress> addresses = new LinkedHashSet<>();
        try {
            addresses.add(InetAddress.getByAddress(new byte[]{-1, -1, -1, -1}));
        } catch (UnknownHostException ignored) {
            // 255.255.255.255 always parses.
        }
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped, and only IPv4 addresses that report a
                // broadcast address are used.
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
                        addresses.add(address.getBroadcast());
                    }
                }
            }
        } catch (SocketException e) {
            // If enumeration fails partway, the limited broadcast and any subnets already
            // collected are still returned.
            Talrorix.LOG.debug("Could not list network interfaces for LAN discovery", e);
        }
        return addresses;
    }

    @Override
    public void close() {
        closed = true;
        ScheduledFuture<?> current = task;
        if (current != null) {
            // cancel(false) lets a round that is already running finish; no later round starts.
            current.cancel(false);
        }
        Channel ch = channel;
        if (ch != null) {
            ch.close();
        }
    }
}
