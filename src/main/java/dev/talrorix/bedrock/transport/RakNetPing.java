/*
 * Encodes and decodes RakNet unconnected pings and pongs, and runs one-off pings. ping binds a
 * throwaway UDP socket, resends encode's packet on a fixed period, and completes with the first
 * decoded pong whose sender matches the target; it fails on a bind error or a timeout. encode
 * writes the milliseconds since a caller-chosen start into each ping, and decode measures the
 * round trip against that same start, so both must get the same value. However the future
 * completes, both timers are cancelled and the socket closed.
 */
package dev.talrorix.bedrock.transport;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.cloudburstmc.netty.channel.raknet.RakConstants;

/**
 * The RakNet unconnected ping.
 *
 * <p>The ping is resent every {@code RESEND_MS} from one ephemeral port until a pong from the
 * pinged endpoint arrives or the timeout elapses; pongs from anywhere else are ignored.
 */
public final class RakNetPing {

    /** Random, stable for the process. */
    public static final long CLIENT_GUID = ThreadLocalRandom.current().nextLong();

    /** Guids for RakNet connections, distinct from the ping guid and from each other. */
    private static final AtomicLong CONNECTION_GUIDS =
            new AtomicLong(ThreadLocalRandom.current().nextLong());

    /**
     * Starts one above the random seed and returns a different value on each call until the
     * counter wraps.
     */
    public static long nextConnectionGuid() {
        return CONNECTION_GUIDS.incrementAndGet();
    }

    private static final long RESEND_MS = 600;

    private RakNetPing() {
    }

    /**
     * status is parsed from the pong's string, which is empty when the pong carries none; rttMs is
     * computed by decode.
     */
    public record Pong(InetSocketAddress sender, long serverGuid, StatusLine status, long rttMs) {
    }

    /** Pings {@code address} until it answers or {@code timeout} elapses. */
    public static CompletableFuture<Pong> ping(InetSocketAddress address, Duration timeout) {
        CompletableFuture<Pong> result = new CompletableFuture<>();
        // One reference time for every resend and for decoding, so the RTT is measured from the
        // send the pong echoes, not from the first send.
        long start = System.nanoTime();
        ChannelFuture bind = new Bootstrap()
                .group(NetLoops.group())
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, false)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                        Pong pong = decode(packet, start);
                        if (pong != null && sameEndpoint(pong.sender(), address)) {
                            // Pongs from other endpoints are dropped, and
                            // SimpleChannelInboundHandler releases the packet either way; complete
                            // is first-wins, so later pongs from the target are ignored.
                            result.complete(pong);
                        }
                    }
                })
                .bind(0);
        bind.addListener(future -> {
            if (!future.isSuccess()) {
                result.completeExceptionally(future.cause());
                return;
            }
            Channel channel = bind.channel();
            // The first send goes out immediately, then one every RESEND_MS until the future
            // completes.
            ScheduledFuture<?> resend = channel.eventLoop().scheduleAtFixedRate(() -> channel
                    .writeAndFlush(new DatagramPacket(encode(channel.alloc(), start), address)),
                    0, RESEND_MS, TimeUnit.MILLISECONDS);
            ScheduledFuture<?> deadline = channel.eventLoop().schedule(
                    () -> result.completeExceptionally(
                            new TimeoutException("No RakNet pong from " + address)),
                    timeout.toMillis(), TimeUnit.MILLISECONDS);
            // Runs on whichever thread completes the future; cancelling both timers and closing
            // the channel stops the resends and frees the port.
            result.whenComplete((pong, error) -> {
                resend.cancel(false);
                deadline.cancel(false);
                channel.close();
            });
        });
        return result;
    }

    static ByteBuf encode(ByteBufAllocator alloc, long start) {
        // Sized for a 16-byte magic: id byte, 8-byte millisecond timestamp, magic, 8-byte client
        // guid, all big-endian; the caller owns the returned buffer.
        ByteBuf buf = alloc.ioBuffer(1 + 8 + 16 + 8);
        buf.writeByte(RakConstants.ID_UNCONNECTED_PING);
        buf.writeLong(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        buf.writeBytes(RakConstants.DEFAULT_UNCONNECTED_MAGIC);
        buf.writeLong(CLIENT_GUID);
        return buf;
    }

    static Pong decode(DatagramPacket packet, long start) {
        ByteBuf buf = packet.content();
        int magicLength = RakConstants.DEFAULT_UNCONNECTED_MAGIC.length;
        // Minimum is the id byte, two longs and the magic; everything is read with absolute
        // getters, so the reader index never moves.
        if (buf.readableBytes() < 1 + 16 + magicLength
                || buf.getUnsignedByte(buf.readerIndex()) != RakConstants.ID_UNCONNECTED_PONG) {
            return null;
        }
        int index = buf.readerIndex() + 1;
        long echoed = buf.getLong(index);
        long serverGuid = buf.getLong(index + Long.BYTES);
        // Reject anything whose magic does not match byte for byte.
        for (int i = 0; i < magicLength; i++) {
            if (buf.getByte(index + Long.BYTES * 2 + i) != RakConstants.DEFAULT_UNCONNECTED_MAGIC[i]) {
                return null;
            }
        }
        int dataIndex = index + Long.BYTES * 2 + magicLength;
        String line = "";
        if (buf.writerIndex() - dataIndex >= 2) {
            // The status string is a 2-byte big-endian length followed by UTF-8; a length beyond
            // the bytes present is cut to what arrived, e.g. length 300 with 100 bytes left reads
            // 100.
            int length = buf.getUnsignedShort(dataIndex);
            int available = Math.min(length, buf.writerIndex() - dataIndex - 2);
            line = buf.toString(dataIndex + 2, available, StandardCharsets.UTF_8);
        }
        // Same monotonic clock the echoed ping timestamp was taken from.
        long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // An echoed value outside 0..now cannot have come from this start, so the whole time since
        // start is used instead; e.g. echoed 1200 and now 1245 give 45 ms.
        long rtt = echoed >= 0 && echoed <= now ? now - echoed : now;
        return new Pong((InetSocketAddress) packet.sender(), serverGuid, StatusLine.parse(line), rtt);
    }

    static boolean sameEndpoint(InetSocketAddress a, InetSocketAddress b) {
        // Ports must match first; resolved addresses then compare with InetAddress equality, and
        // if either side is unresolved the host strings are compared ignoring case.
        if (a.getPort() != b.getPort()) {
            return false;
        }
        if (a.getAddress() != null && b.getAddress() != null) {
            return a.getAddress().equals(b.getAddress());
        }
        return a.getHostString().equalsIgnoreCase(b.getHostString());
    }
}
