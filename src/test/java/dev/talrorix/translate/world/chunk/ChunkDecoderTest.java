/*
 * Calls ChunkDecoder.decodeLevelChunk directly, with mappings built from the loaded game data and
 * no session, to check three paths. A version-9 sub-chunk is placed by its own section y, a
 * palette name the mappings do not know becomes info_update, and damaged payloads are reported
 * through truncated() instead of throwing.
 */
package dev.talrorix.translate.world.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.translate.world.WorldStateTest;
import dev.talrorix.translate.world.block.BlockData;
import dev.talrorix.translate.world.block.BlockMappings;

import java.util.Arrays;
import java.util.List;

import org.cloudburstmc.nbt.NbtMap;
import org.junit.jupiter.api.Test;

class ChunkDecoderTest {

    @Test
    void explicitSectionYUnknownStatesAndDamagedPayloads() throws Exception {
        TestSession.loadGame();
        BlockMappings mappings = BlockMappings.create(BlockData.get(), true, List.of());
        NbtMap stone = WorldStateTest.paletteEntry("minecraft:stone");
        NbtMap unknown = NbtMap.builder().putString("name", "minecraft:no_such_block").putCompound("states", NbtMap.EMPTY).build();
        byte[] sub = WorldStateTest.subChunk(stone, unknown);

        // version 9 carries its own section y: -3 in a column starting at section -4 is slot 1
        byte[] withY = new byte[sub.length + 1];
        withY[0] = 9;
        withY[1] = 1;
        withY[2] = (byte) -3;
        // The version-8 bytes start with [8, 1, ...]; version 9 puts the section y after the layer
        // count, so from index 2 on everything shifts by one: [9, 1, -3, 2, ...].
        System.arraycopy(sub, 2, withY, 3, sub.length - 2);
        byte[] payload = concat(withY, WorldStateTest.columnTail());
        // The arguments are one sub-chunk, 24 sections, and a column starting at section -4; -3 −
        // (−4) = 1 fills slot 1 and leaves slot 0 null.
        ChunkDecoder.DecodedChunk chunk = ChunkDecoder.decodeLevelChunk(payload, 1, 24, -4, mappings);
        assertFalse(chunk.truncated());
        assertNull(chunk.sections()[0]);
        BedrockSection section = chunk.sections()[1];
        // BedrockSection.index(0, 0, 0) is y 0, below 8, so it reads palette entry 0 (stone);
        // index(0, 8, 0) reads entry 1.
        assertEquals(mappings.runtimeId("minecraft:stone", NbtMap.EMPTY), section.get(0, BedrockSection.index(0, 0, 0), mappings.airRuntimeId));
        // a state the palette does not know becomes info_update
        assertEquals(mappings.runtimeId("minecraft:info_update", NbtMap.EMPTY),
                section.get(0, BedrockSection.index(0, 8, 0), mappings.airRuntimeId));

        // cut short: the section read so far is kept and the chunk is marked truncated
        ChunkDecoder.DecodedChunk cut = ChunkDecoder.decodeLevelChunk(Arrays.copyOf(payload, payload.length - 10), 1, 24, -4, mappings);
        assertTrue(cut.truncated());
        assertNotNull(cut.sections()[1]);

        // a palette width Bedrock never uses (7 bits) is malformed, not a crash
        byte[] bad = sub.clone();
        // Byte 2 is the version-8 layer header, and 7 << 1 = 14 declares 7 bits per block.
        bad[2] = 7 << 1;
        assertTrue(ChunkDecoder.decodeLevelChunk(bad, 1, 24, -4, mappings).truncated());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
