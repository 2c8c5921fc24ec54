/*
 * Runs LanDiscovery.query against a fake NetherNet world on loopback. A daemon thread decrypts
 * each discovery datagram and answers a request with an encrypted response carrying a world name,
 * a level name and player counts. The test then checks the parsed PingResult.
 */
package dev.talrorix.bedrock.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.talrorix.bedrock.BedrockPinger;
import dev.talrorix.bedrock.Transport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.junit.jupiter.api.Test;

class LanDiscoveryTest {

    @Test
    void queryFindsANetherNetWorldAnsweringOnLoopback() throws Exception {
        // The world listens where discovery sends its NetherNet requests: the discovery port of the queried host.
        try (DatagramSocket world = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7551))) {
            Thread answer = new Thread(() -> {
                byte[] in = new byte[512];
                try {
                    while (!world.isClosed()) {
                        DatagramPacket request = new DatagramPacket(in, in.length);
                        world.receive(request);
                        ByteBuf plain = NetherNetConstants.decryptDiscoveryPacket(
                                Unpooled.wrappedBuffer(in, 0, request.getLength()));
                        // Datagrams that do not decrypt, or whose little-endian packet type is not
                        // 0, are skipped.
                        if (plain == null || plain.readUnsignedShortLE() != 0) continue;
                        ByteBuf reply = Unpooled.buffer();
                        // The response starts with type 1, a little-endian long of 777, then eight
                        // zero bytes.
                        reply.writeShortLE(1).writeLongLE(777L).writeZero(8);
                        byte[] name = "Alex's world".getBytes(StandardCharsets.UTF_8);
                        byte[] level = "Island".getBytes(StandardCharsets.UTF_8);
                        // Each string is preceded by a one-byte length, which caps it at 255
                        // bytes.
                        reply.writeByte(4).writeByte(name.length).writeBytes(name).writeByte(level.length).writeBytes(level);
                        // The last two ints become the player count 2 and the maximum 8 asserted
                        // below.
                        reply.writeIntLE(1).writeIntLE(2).writeIntLE(8);
                        byte[] out = NetherNetConstants.encryptDiscoveryPacket(reply);
                        world.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    // the test closed the socket
                }
            }, "lan world");
            // This is a daemon thread, so a blocked receive never holds the JVM open; closing the
            // socket ends the loop.
            answer.setDaemon(true);
            answer.start();

            BedrockPinger.PingResult found = LanDiscovery.query(InetAddress.getLoopbackAddress(), Duration.ofSeconds(5))
                    .get(10, TimeUnit.SECONDS);
            assertEquals("127.0.0.1", found.host());
            // The port is the fixed 7551 the world bound, so this test needs that port free on
            // loopback.
            assertEquals(7551, found.port());
            assertEquals("Alex's world", found.motd());
            assertEquals("Island", found.subMotd());
            assertEquals(2, found.players());
            assertEquals(8, found.maxPlayers());
            assertEquals("Creative", found.gameMode());
            assertEquals(Transport.NETHERNET, found.transport());
        }
    }
}
