/*
 * Unit-tests RakNetPing's encoding and decoding without a network. pong builds raw pong datagrams
 * with a chosen id, magic and declared status length. decode must return null for anything that is
 * not a valid pong, and otherwise read the guid and status.
 */
package dev.talrorix.bedrock.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.cloudburstmc.netty.channel.raknet.RakConstants;
import org.junit.jupiter.api.Test;

class RakNetPingTest {
    private static final InetSocketAddress SERVER = new InetSocketAddress("127.0.0.1", 19132);
    private static final InetSocketAddress US = new InetSocketAddress("127.0.0.1", 50000);

    /**
     * A negative declaredLength leaves out the length field and the status string; otherwise the
     * declared length may differ from the bytes actually written.
     */
    private static DatagramPacket pong(int id, byte[] magic, int declaredLength, String line) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(id).writeLong(0).writeLong(99).writeBytes(magic);
        if (declaredLength >= 0) {
            buf.writeShort(declaredLength).writeBytes(line.getBytes(StandardCharsets.UTF_8));
        }
        return new DatagramPacket(buf, US, SERVER);
    }

    @Test
    void pongsAreCheckedAndTheirStatusLineIsCutToWhatArrived() {
        byte[] magic = RakConstants.DEFAULT_UNCONNECTED_MAGIC;
        // The ping the mod sends: 33 bytes, id, time, magic, our guid.
        ByteBuf ping = RakNetPing.encode(ByteBufAllocator.DEFAULT, System.nanoTime());
        // 33 = 1 id + 8 time + 16 magic + 8 guid, so the client guid sits at offset 25.
        assertEquals(33, ping.readableBytes());
        assertEquals(RakConstants.ID_UNCONNECTED_PING, ping.getByte(0));
        assertEquals(RakNetPing.CLIENT_GUID, ping.getLong(25));
        ping.release();

        // The pong declares 200 bytes but only the 27-byte line follows; decode keeps what arrived
        // instead of rejecting the pong.
        RakNetPing.Pong cut = RakNetPing.decode(pong(RakConstants.ID_UNCONNECTED_PONG, magic, 200,
                "MCPE;World;2225;1.26.60;1;5"), System.nanoTime());
        assertEquals(99L, cut.serverGuid());
        assertEquals("World", cut.status().motd());
        assertEquals(5, cut.status().maxPlayers());
        // Without a status string the pong still counts, with an empty line.
        assertEquals("", RakNetPing.decode(pong(RakConstants.ID_UNCONNECTED_PONG, magic, -1, ""), 0).status().motd());
        // Wrong id, wrong magic or too short: not a pong.
        assertNull(RakNetPing.decode(pong(RakConstants.ID_UNCONNECTED_PING, magic, 0, ""), 0));
        byte[] bad = magic.clone();
        // Flipping one bit in the last magic byte is enough for a rejection.
        bad[15] ^= 1;
        assertNull(RakNetPing.decode(pong(RakConstants.ID_UNCONNECTED_PONG, bad, 0, ""), 0));
        // Three bytes starting with the pong id 0x1c are too short to be a pong.
        assertNull(RakNetPing.decode(new DatagramPacket(Unpooled.wrappedBuffer(new byte[] {0x1c, 0, 0}), US, SERVER), 0));

        // Only the pinged endpoint's pongs count.
        assertTrue(RakNetPing.sameEndpoint(SERVER, new InetSocketAddress("127.0.0.1", 19132)));
        assertFalse(RakNetPing.sameEndpoint(SERVER, new InetSocketAddress("127.0.0.1", 19133)));
        // Unresolved hosts compare by name, ignoring case.
        assertTrue(RakNetPing.sameEndpoint(InetSocketAddress.createUnresolved("Host.Example", 1),
                InetSocketAddress.createUnresolved("host.example", 1)));
    }
}
