/*
 * Tests the blob-cache path for Bedrock chunks. A chunk sent with blob ids waits until its blobs
 * arrive, a blob whose XxHash64 does not equal its id is refused and requested again, and eviction
 * keeps the empty blob while a chunk that lost a blob asks for it again. XxHash64 is checked
 * against fixed reference digests. Sessions join with WorldStateTest.start(0), and chunk work runs
 * on the calling thread so the results can be read right after each bedrock() call.
 */
package dev.talrorix.translate.world.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.translate.world.WorldStateTest;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.world.level.block.Blocks;

import org.cloudburstmc.protocol.bedrock.packet.ClientCacheBlobStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientCacheMissResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlobCacheTest {

    @BeforeEach
    void inlineChunkWork() {
        ChunkWorkers.setDirect(true);
    }

    @AfterEach
    void pooledChunkWork() {
        ChunkWorkers.setDirect(false);
    }

    /**
     * Builds a cache-miss answer that carries a single blob under the given id.
     */
    private static ClientCacheMissResponsePacket answer(long id, byte[] blob) {
        ClientCacheMissResponsePacket miss = new ClientCacheMissResponsePacket();
        Long2ObjectOpenHashMap<io.netty.buffer.ByteBuf> blobs = new Long2ObjectOpenHashMap<>();
        blobs.put(id, Unpooled.wrappedBuffer(blob));
        miss.setBlobs(blobs);
        return miss;
    }

    @Test
    void aBlobIsAcceptedOnlyWhenItsHashMatches() throws Exception {
        TestSession t = TestSession.joined(WorldStateTest.start(0));
        byte[] sub = WorldStateTest.subChunk(WorldStateTest.paletteEntry("minecraft:stone"),
                WorldStateTest.paletteEntry("minecraft:stone"));
        // The id is the XxHash64 of the real sub-chunk bytes, so those bytes pass the check and
        // the forged copy below does not.
        long id = XxHash64.hash(sub);

        LevelChunkPacket chunk = new LevelChunkPacket();
        chunk.setCachingEnabled(true);
        chunk.setBlobIds(LongList.of(id));
        chunk.setSubChunksLength(1);
        chunk.setData(Unpooled.wrappedBuffer(WorldStateTest.columnTail()));
        t.bedrock(chunk);
        // With caching on, the payload holds only the tail; the sub-chunk must come from the blob,
        // so the session reports its id as missing in a ClientCacheBlobStatusPacket.
        assertEquals(LongList.of(id), t.sentBedrock(ClientCacheBlobStatusPacket.class).getLast().getNaks());

        byte[] forged = sub.clone();
        // Flipping the lowest bit of the last byte changes the hash, so this answer pairs the
        // right id with the wrong content.
        forged[forged.length - 1] ^= 1;
        t.bedrock(answer(id, forged));
        assertTrue(t.sentJava(ClientboundLevelChunkWithLightPacket.class).isEmpty(), "a blob with a wrong hash is refused");
        // The Java tick end is what the test waits for before it expects the id to be requested
        // again.
        t.java(new ServerboundClientTickEndPacket());
        assertEquals(LongList.of(id), t.sentBedrock(ClientCacheBlobStatusPacket.class).getLast().getNaks(), "asked again");

        t.bedrock(answer(id, sub));
        ClientboundLevelChunkWithLightPacket java = t.sentJava(ClientboundLevelChunkWithLightPacket.class).getFirst();
        // Index 0 is x 0, z 0, y 0, in the lower stone half.
        assertEquals(Blocks.STONE.defaultBlockState(), WorldStateTest.lowestSection(java)[0]);
    }

    @Test
    void evictionKeepsTheEmptyBlobAndAsksAgainForWhatAWaitingChunkLost() {
        TestSession t = TestSession.joined(WorldStateTest.start(0));
        // This is a separate BlobCache from the session's own cache; the session only receives the
        // status packets that flush sends.
        BlobCache cache = new BlobCache();
        LongArrayList ids = new LongArrayList();
        Long2ObjectOpenHashMap<io.netty.buffer.ByteBuf> blobs = new Long2ObjectOpenHashMap<>();
        // One blob more than the cache keeps, all for one waiting chunk.
        for (int i = 0; i < 4096; i++) {
            // The strings "0" to "4095" give 4096 distinct blobs, so 4096 distinct ids, which is
            // one more than the cache keeps.
            byte[] blob = Integer.toString(i).getBytes(StandardCharsets.US_ASCII);
            long id = XxHash64.hash(blob);
            ids.add(id);
            blobs.put(id, Unpooled.wrappedBuffer(blob));
        }
        // concat takes all 4096 ids at once, and the check at the end shows the result stays not
        // done while any of those blobs is gone.
        var waiting = cache.concat(ids);
        cache.flush(t.session);
        ClientCacheMissResponsePacket miss = new ClientCacheMissResponsePacket();
        miss.setBlobs(blobs);
        cache.onMissResponse(miss);
        // The id 0 lookup is done at once even after the overflow; the assertion message calls it
        // the empty blob.
        assertTrue(cache.concat(LongList.of(0L)).isDone(), "the empty blob is still known");

        int sent = t.sentBedrock(ClientCacheBlobStatusPacket.class).size();
        cache.flush(t.session);
        // get(sent) picks the first status packet sent by this second flush, which must ask for
        // exactly one id, the blob evicted to make room.
        LongList asked = t.sentBedrock(ClientCacheBlobStatusPacket.class).get(sent).getNaks();
        assertEquals(1, asked.size());
        assertTrue(ids.contains(asked.getLong(0)), "the evicted blob is asked for again");
        assertFalse(waiting.isDone());
    }

    @Test
    void hashesMatchTheXxHash64Reference() {
        // These digests cover an empty input, a short input, and a 39-byte input, which is longer
        // than one 32-byte xxHash64 stripe and so also runs the striped loop.
        assertEquals(0xEF46DB3751D8E999L, XxHash64.hash(new byte[0]));
        assertEquals(0x44BC2CF5AD770999L, XxHash64.hash("abc".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFBCEA83C8A378BF1L, XxHash64.hash(
                "Nobody inspects the spammish repetition".getBytes(StandardCharsets.US_ASCII)));
    }
}
