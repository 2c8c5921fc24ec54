/*
 * Drives ResourcePackPhase through a pack exchange. A Recorder stands in for the connection and
 * the pack handler, and an EmbeddedChannel supplies an event loop that runs queued tasks only when
 * the test calls runPendingTasks. offerAndAnnounce sends the pack list, flushes the loop so the
 * phase's pack choice is acted on, then announces the download. The tests feed chunks and the
 * stack, then read back what was sent, staged, handed over and failed.
 */
package dev.talrorix.bedrock.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.bedrock.ConnectStage;
import dev.talrorix.bedrock.PackHandler;
import dev.talrorix.session.ServerTarget;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackChunkDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackChunkRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackClientResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackDataInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackStackPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;
import org.junit.jupiter.api.Test;

class ResourcePackPhaseTest {
    private static final UUID PACK = UUID.fromString("6a1e5c1e-0000-4000-8000-00000000abcd");

    /** The connection's side, recording what the phase sends and reports. */
    private static final class Recorder implements ResourcePackPhase.Host, PackHandler {
        final List<BedrockPacket> sent = new ArrayList<>();
        final List<ConnectStage> stages = new ArrayList<>();
        final List<String> failures = new ArrayList<>();
        byte[] downloaded;
        ResourcePackStackPacket stack;

        /**
         * isCurrent is always true, so nothing here depends on the phase seeing itself as no
         * longer current.
         */
        @Override public boolean isCurrent() { return true; }
        @Override public void send(BedrockPacket packet) { sent.add(packet); }
        @Override public void stage(ConnectStage stage) { stages.add(stage); }
        @Override public void failPacks(String detail) { failures.add(detail); }
        /**
         * Every offer is answered by choosing PACK, and because cached returns null the phase has
         * to download it.
         */
        @Override public CompletableFuture<Set<UUID>> choose(ServerTarget server, ResourcePacksInfoPacket info) {
            return CompletableFuture.completedFuture(Set.of(PACK));
        }
        @Override public byte[] cached(ResourcePacksInfoPacket.Entry pack) { return null; }
        @Override public void downloaded(ResourcePacksInfoPacket.Entry pack, byte[] zip) { downloaded = zip; }
        @Override public void stack(ResourcePacksInfoPacket info, ResourcePackStackPacket stack) { this.stack = stack; }
    }

    private final Recorder host = new Recorder();
    private final EmbeddedChannel channel = new EmbeddedChannel();
    /**
     * This field is initialised after host and channel, which phase(host) needs, so the
     * declaration order matters.
     */
    private final ResourcePackPhase phase = phase(host);

    private ResourcePackPhase phase(Recorder recorder) {
        return new ResourcePackPhase(recorder, channel.eventLoop(), recorder, new ServerTarget("test", "127.0.0.1", 19132));
    }

    /** Offers the pack, lets the phase answer on its loop, and announces {@code size} bytes in two chunks. */
    private void offerAndAnnounce(ResourcePackPhase phase, long size) {
        ResourcePacksInfoPacket info = new ResourcePacksInfoPacket();
        ResourcePacksInfoPacket.Entry entry = new ResourcePacksInfoPacket.Entry();
        entry.setPackId(PACK);
        entry.setPackVersion("1.0.0");
        entry.setPackSize(size);
        info.getResourcePackInfos().add(entry);
        phase.onInfo(info);
        // choose completes at once, but the phase continues on its loop; without this flush the
        // SEND_PACKS response would not yet be sent when the data info arrives.
        channel.runPendingTasks();
        ResourcePackDataInfoPacket data = new ResourcePackDataInfoPacket();
        data.setPackId(PACK);
        data.setPackVersion("1.0.0");
        // The download comes in two chunks. The tests split 10 bytes as 6 then 4, with progress
        // giving each chunk's starting byte offset.
        data.setChunkCount(2);
        data.setCompressedPackSize(size);
        phase.onDataInfo(data);
    }

    private static ResourcePackChunkDataPacket chunk(int index, long progress, byte[] bytes) {
        ResourcePackChunkDataPacket chunk = new ResourcePackChunkDataPacket();
        chunk.setPackId(PACK);
        chunk.setPackVersion("1.0.0");
        chunk.setChunkIndex(index);
        chunk.setProgress(progress);
        chunk.setData(Unpooled.wrappedBuffer(bytes));
        return chunk;
    }

    /**
     * This casts the sent packet at that position, so a packet of the wrong type there fails with
     * ClassCastException.
     */
    private <T> T sent(int index, Class<T> type) {
        return type.cast(host.sent.get(index));
    }

    @Test
    void aPackIsRequestedDownloadedInOrderAndTheStackCompletesTheExchange() {
        offerAndAnnounce(phase, 10);
        phase.onChunk(chunk(0, 0, new byte[] {1, 2, 3, 4, 5, 6}));
        phase.onChunk(chunk(1, 6, new byte[] {7, 8, 9, 10}));
        ResourcePackStackPacket stack = new ResourcePackStackPacket();
        phase.onStack(stack);

        // Five sends go out in order: SEND_PACKS, chunk requests 0 and 1, HAVE_ALL_PACKS after the
        // last chunk, and COMPLETED after the stack.
        assertEquals(5, host.sent.size(), host.sent.toString());
        ResourcePackClientResponsePacket wanted = sent(0, ResourcePackClientResponsePacket.class);
        assertEquals(ResourcePackClientResponsePacket.Status.SEND_PACKS, wanted.getStatus());
        // Packs are requested as id_version.
        assertEquals(List.of(PACK + "_1.0.0"), wanted.getPackIds());
        assertEquals(List.of(ConnectStage.DOWNLOADING_PACKS), host.stages);
        // Chunks are requested one at a time. After the data info only the request for chunk 0 has
        // gone out, as the send count of 2 in the next test shows.
        for (int i = 0; i < 2; i++) {
            ResourcePackChunkRequestPacket request = sent(1 + i, ResourcePackChunkRequestPacket.class);
            assertEquals(PACK, request.getPackId());
            assertEquals(i, request.getChunkIndex());
        }
        assertEquals(ResourcePackClientResponsePacket.Status.HAVE_ALL_PACKS,
                sent(3, ResourcePackClientResponsePacket.class).getStatus());
        assertEquals(ResourcePackClientResponsePacket.Status.COMPLETED,
                sent(4, ResourcePackClientResponsePacket.class).getStatus());
        // The handed-over zip is the chunks joined in order: 6 bytes, then 4 from offset 6.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, host.downloaded);
        assertSame(stack, host.stack);
        assertTrue(phase.completed());
        assertTrue(host.failures.isEmpty(), host.failures.toString());
    }

    @Test
    void chunksOutOfOrderAndImpossibleSizesFailThePacks() {
        offerAndAnnounce(phase, 10);
        phase.onChunk(chunk(1, 6, new byte[] {7, 8, 9, 10}));
        // Receiving chunk 1 before chunk 0 fails at once.
        assertEquals(1, host.failures.size());
        assertTrue(host.failures.getFirst().contains("out of order"), host.failures.getFirst());
        // Nothing more is requested and nothing is handed over.
        assertEquals(2, host.sent.size());
        assertNull(host.downloaded);

        // A chunk running past the announced size, and a size that cannot be held, fail too.
        Recorder small = new Recorder();
        ResourcePackPhase tooLong = phase(small);
        offerAndAnnounce(tooLong, 4);
        // 5 bytes at offset 0 overrun the announced 4.
        tooLong.onChunk(chunk(0, 0, new byte[] {1, 2, 3, 4, 5}));
        assertEquals(1, small.failures.size());
        Recorder huge = new Recorder();
        // A size of Integer.MAX_VALUE bytes is refused at the data info, before any chunk request.
        offerAndAnnounce(phase(huge), Integer.MAX_VALUE);
        assertEquals(1, huge.failures.size());
        // The only send is the SEND_PACKS response.
        assertEquals(1, huge.sent.size(), "no chunk may be requested");
    }
}
