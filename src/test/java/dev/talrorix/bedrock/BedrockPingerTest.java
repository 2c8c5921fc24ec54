/*
 * Checks BedrockPinger against a fake server on a loopback UDP socket. A daemon thread reads
 * RakNet unconnected pings and answers each with a pong whose status line the test supplies. The
 * tests then assert the parsed fields or, for a socket that never answers, a timeout within the
 * pinger's own deadline.
 */
package dev.talrorix.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.cloudburstmc.netty.channel.raknet.RakConstants;
import org.junit.jupiter.api.Test;

class BedrockPingerTest {

    /** Answers each unconnected ping on a loopback port with an unconnected pong carrying {@code motd}. */
    private static Thread responder(DatagramSocket socket, String motd) {
        Thread thread = new Thread(() -> {
            // 64 bytes holds a 33-byte ping (1 id + 8 time + 16 magic + 8 guid). A longer datagram
            // fills the buffer, so its length is not 33 and it is skipped.
            byte[] in = new byte[64];
            try {
                while (!socket.isClosed()) {
                    DatagramPacket ping = new DatagramPacket(in, in.length);
                    socket.receive(ping);
                    ByteBuffer read = ByteBuffer.wrap(in, 0, ping.getLength());
                    if (ping.getLength() != 33 || read.get() != RakConstants.ID_UNCONNECTED_PING) continue;
                    long time = read.getLong();
                    byte[] magic = new byte[16];
                    read.get(magic);
                    if (!Arrays.equals(RakConstants.DEFAULT_UNCONNECTED_MAGIC, magic)) continue;
                    byte[] line = motd.getBytes(StandardCharsets.UTF_8);
                    // The pong is laid out as id, echoed ping time, server guid, magic, then a
                    // 2-byte length and the UTF-8 status line; a 5-byte line gives 1+8+8+16+2+5 =
                    // 40 bytes.
                    ByteBuffer pong = ByteBuffer.allocate(1 + 8 + 8 + 16 + 2 + line.length);
                    pong.put((byte) RakConstants.ID_UNCONNECTED_PONG).putLong(time).putLong(42L)
                            .put(RakConstants.DEFAULT_UNCONNECTED_MAGIC).putShort((short) line.length).put(line);
                    socket.send(new DatagramPacket(pong.array(), pong.capacity(), ping.getSocketAddress()));
                }
            } catch (Exception closed) {
                // the test closed the socket
            }
        }, "pong responder");
        // This is a daemon thread, so one still blocked in receive cannot keep the JVM alive.
        // Closing the socket in try-with-resources makes receive throw, which ends the loop.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    void pingReadsTheMotdPlayersAndProtocolFromALoopbackServer() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Fields are separated by semicolons; the assertions read them as motd Test World,
            // protocol 2225, version 1.26.60, 3 of 10 players, sub-motd Sub Level and game mode
            // Creative.
            responder(socket, "MCPE;Test World;2225;1.26.60;3;10;1234;Sub Level;Creative;1;"
                    + socket.getLocalPort() + ";19133;");
            // The 10-second get only bounds the test; the pinger's own 5-second timeout governs
            // the exchange.
            BedrockPinger.PingResult result = BedrockPinger.ping("127.0.0.1", socket.getLocalPort(),
                    Duration.ofSeconds(5)).get(10, TimeUnit.SECONDS);
            assertEquals("Test World", result.motd());
            assertEquals("Sub Level", result.subMotd());
            assertEquals(2225, result.protocol());
            assertEquals("1.26.60", result.version());
            assertEquals(3, result.players());
            assertEquals(10, result.maxPlayers());
            assertEquals("Creative", result.gameMode());
            assertEquals(Transport.RAKNET, result.transport());
            assertTrue(result.rakNetAnswered());
            assertEquals("127.0.0.1", result.host());
        }
    }

    @Test
    void aSilentPortTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            long start = System.nanoTime();
            ExecutionException e = assertThrows(ExecutionException.class, () -> BedrockPinger
                    .ping("127.0.0.1", silent.getLocalPort(), Duration.ofMillis(700)).get(10, TimeUnit.SECONDS));
            assertInstanceOf(TimeoutException.class, e.getCause());
            // Finishing well under 5 seconds shows that the 700 ms ping timeout fired, not the
            // 10-second get.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        }
    }
}
