/*
 * Tests how Bedrock world packets reach the Java client through a joined TestSession: a chunk with
 * a hand-built sub-chunk, a block update, the time of day, rain, block entities inside a chunk, a
 * map pixel, and the sky-light fallback when dimension types are missing. The file also holds
 * public helpers that the chunk tests reuse. paletteEntry reads the bundled block palette,
 * subChunk and columnTail build raw Bedrock chunk bytes, lowestSection decodes the first section
 * of a Java chunk packet, and start makes the StartGamePacket used to join. ChunkWorkers runs on
 * the calling thread around every test, so a chunk's Java packet exists as soon as bedrock()
 * returns.
 */
package dev.talrorix.translate.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.translate.join.JoinController;
import dev.talrorix.translate.world.chunk.ChunkWorkers;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.nbt.NbtUtils;
import org.cloudburstmc.protocol.bedrock.data.LevelEvent;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundMapItemDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTimePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockPacket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class WorldStateTest {

    /**
     * ChunkWorkers.setDirect is a static switch, so it is reset after each test to keep direct
     * mode from carrying over into other tests.
     */
    @BeforeEach
    void inlineChunkWork() {
        ChunkWorkers.setDirect(true); // the mod's own hook: chunk work on the calling thread
    }

    @AfterEach
    void pooledChunkWork() {
        ChunkWorkers.setDirect(false);
    }

    /** The palette entry of the bundled 26.60 block palette with this name and no states. */
    public static NbtMap paletteEntry(String name) throws Exception {
        // Reads the gzip NBT palette from the classpath and returns the first "blocks" entry with
        // that name, whatever its states; orElseThrow fails the caller if no entry has the name,
        // and try-with-resources closes both the reader and the stream.
        try (InputStream in = WorldStateTest.class.getResourceAsStream("/assets/talrorix/data/world/block_palette.26_60.nbt");
             var nbt = NbtUtils.createGZIPReader(in)) {
            return ((NbtMap) nbt.readTag()).getList("blocks", NbtType.COMPOUND).stream()
                    .filter(e -> e.getString("name").equals(name)).findFirst().orElseThrow();
        }
    }

    /** A version-8 sub-chunk with a persistent (NBT) palette: {@code lower} below y 8, {@code upper} from y 8. */
    public static byte[] subChunk(NbtMap lower, NbtMap upper) throws Exception {
        ByteBuf buf = Unpooled.buffer();
        // The layer header is (bits per block << 1) with a low bit of 0 for a persistent palette,
        // so 1 bit gives 2.
        buf.writeByte(8).writeByte(1).writeByte(1 << 1); // version, one layer, 1 bit, NBT palette
        // 4096 blocks at 1 bit each make 4096 bits, which is 128 little-endian ints; y is the
        // lowest index part, so each 16 bits form one x/z column.
        for (int word = 0; word < 128; word++) {          // index xzy: 32 ys of two columns per word
            // With bits 8..15 and 24..31 set, palette index 1 (upper) applies to y 8..15 in both
            // columns of each word, and index 0 (lower) applies to y 0..7.
            buf.writeIntLE(0xff00ff00);                   // bits 8..15 and 24..31: y >= 8
        }
        // 2 << 1 = 4 is the zigzag varint for 2; it fits in one byte because 4 < 128.
        buf.writeByte(2 << 1);                            // zigzag palette size 2
        try (var out = NbtUtils.createNetworkWriter(new ByteBufOutputStream(buf))) {
            for (NbtMap entry : List.of(lower, upper)) {
                // Each entry is rebuilt from only its name and states with a fixed version, so
                // other fields of the palette entry, such as network_id, are left out.
                out.writeTag(NbtMap.builder().putString("name", entry.getString("name"))
                        .putCompound("states", entry.getCompound("states")).putInt("version", 18_100_737).build());
            }
        }
        return bytes(buf);
    }

    /** The biome storages of a 24-section column (one biome, then "same as before"), no border blocks. */
    public static byte[] columnTail() {
        ByteBuf buf = Unpooled.buffer();
        // The first section's storage uses header 0 (zero bits, meaning one value for the whole
        // section) followed by its single biome value; each of the other 23 sections is the byte
        // 0xff, which stands for "same as the section before"; the final 0 is the border-block
        // count.
        buf.writeByte(0).writeByte(1 << 1);
        for (int i = 1; i < 24; i++) buf.writeByte(0xff);
        buf.writeByte(0);
        return bytes(buf);
    }

    static byte[] bytes(ByteBuf buf) {
        // ByteBufUtil.getBytes copies the readable bytes, so the buffer's backing array never
        // leaves this helper.
        return io.netty.buffer.ByteBufUtil.getBytes(buf);
    }

    /** The block states of the lowest Java section of a chunk packet, indexed (y << 4 | z) << 4 | x. */
    public static BlockState[] lowestSection(ClientboundLevelChunkWithLightPacket chunk) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(chunk.chunkData().getBuffer()));
        // This byte and the next form the section's non-air block count, which the helper skips.
        buf.readByte();
        buf.readByte(); // block count
        BlockState[] states = new BlockState[4096];
        // A bits-per-entry value of 0 means a single-value palette, where one registry id fills
        // all 4096 states.
        if (buf.readByte() == 0) {
            java.util.Arrays.fill(states, Block.BLOCK_STATE_REGISTRY.byId(buf.readVarInt()));
        } else {
            for (int i = 0; i < 4096; i++) states[i] = Block.BLOCK_STATE_REGISTRY.byId(buf.readVarInt());
        }
        return states;
    }

    /**
     * setBlockNetworkIdsHashed(true) is why the block update test sends the palette entry's hashed
     * network_id. Dimension 0 is the one the sky-light test expects to be the overworld.
     */
    public static StartGamePacket start(int dimension) {
        StartGamePacket start = new StartGamePacket();
        start.setDimensionId(dimension);
        start.setPlayerPosition(Vector3f.from(8, 70, 8));
        start.setBlockNetworkIdsHashed(true);
        return start;
    }

    @Test
    void chunkBlockUpdateTimeAndWeatherReachTheJavaClient() throws Exception {
        TestSession t = TestSession.joined(start(0));
        NbtMap stone = paletteEntry("minecraft:stone");
        NbtMap dirt = paletteEntry("minecraft:dirt");

        LevelChunkPacket chunk = new LevelChunkPacket();
        chunk.setSubChunksLength(1);
        byte[] sub = subChunk(stone, dirt);
        // The payload is one sub-chunk followed by the biome and border tail, which matches
        // setSubChunksLength(1).
        chunk.setData(Unpooled.wrappedBuffer(sub, columnTail()));
        t.bedrock(chunk);

        ClientboundLevelChunkWithLightPacket java = t.sentJava(ClientboundLevelChunkWithLightPacket.class).getFirst();
        assertEquals(0, java.x());
        BlockState[] section = lowestSection(java);
        // Index (7 << 4 | 3) << 4 | 5 = 1845 is x 5, z 3, y 7, the top of the stone half; y 8
        // gives (8 << 4 | 3) << 4 | 5 = 2101, the first block of the dirt half.
        assertEquals(Blocks.STONE.defaultBlockState(), section[(7 << 4 | 3) << 4 | 5]);
        assertEquals(Blocks.DIRT.defaultBlockState(), section[(8 << 4 | 3) << 4 | 5]);

        UpdateBlockPacket update = new UpdateBlockPacket();
        update.setBlockPosition(Vector3i.from(1, -60, 2));
        update.setDefinition(() -> dirt.getInt("network_id")); // hashed network id, as the server sends it
        t.bedrock(update);
        ClientboundBlockUpdatePacket block = t.sentJava(ClientboundBlockUpdatePacket.class).getFirst();
        assertEquals(new BlockPos(1, -60, 2), block.pos());
        assertEquals(Blocks.DIRT.defaultBlockState(), block.blockState());

        SetTimePacket time = new SetTimePacket();
        time.setTime(-1000);
        t.bedrock(time);
        // A negative Bedrock time must wrap into the 24000-tick day: -1000 + 24000 = 23000.
        assertEquals(23_000L, t.sentJava(ClientboundSetTimePacket.class).getLast()
                .clockUpdates().values().iterator().next().totalTicks());

        LevelEventPacket rain = new LevelEventPacket();
        rain.setType(LevelEvent.START_RAINING);
        rain.setData(65535);
        t.bedrock(rain);
        // The Java tick end comes before the checks, and START_RAINING is then expected second to
        // last with a positive RAIN_LEVEL_CHANGE last.
        t.java(new ServerboundClientTickEndPacket());
        List<ClientboundGameEventPacket> events = t.sentJava(ClientboundGameEventPacket.class);
        assertEquals(ClientboundGameEventPacket.START_RAINING, events.get(events.size() - 2).event());
        assertEquals(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, events.getLast().event());
        assertTrue(events.getLast().param() > 0f);
    }

    @Test
    void chunkChestSignAndBannerReachTheJavaClientAsBlockEntities() throws Exception {
        TestSession t = TestSession.joined(start(0));
        ByteBuf data = Unpooled.buffer();
        // The first section spans y -64..-49, so its upper half starts at -64 + 8 = -56; the
        // second section starts at -48, which puts the banner there.
        data.writeBytes(subChunk(paletteEntry("minecraft:chest"), paletteEntry("minecraft:standing_sign"))); // y -64, -56
        data.writeBytes(subChunk(paletteEntry("minecraft:standing_banner"), paletteEntry("minecraft:air"))); // y -48
        data.writeBytes(columnTail());
        NbtMap stone = NbtMap.builder().putString("Name", "minecraft:stone").putByte("Count", (byte) 5)
                .putShort("Damage", (short) 0).putByte("Slot", (byte) 0).build();
        // The block-entity NBT follows the column tail as network-NBT compounds, each sitting at
        // an x, y, z where the palettes above place the matching block.
        try (var out = NbtUtils.createNetworkWriter(new ByteBufOutputStream(data))) {
            out.writeTag(NbtMap.builder().putString("id", "Chest").putInt("x", 1).putInt("y", -64).putInt("z", 2)
                    .putString("CustomName", "Loot").putList("Items", NbtType.COMPOUND, stone).build());
            out.writeTag(NbtMap.builder().putString("id", "Sign").putInt("x", 1).putInt("y", -56).putInt("z", 2)
                    .putCompound("FrontText", NbtMap.builder().putString("Text", "Hello\nworld")
                            .putInt("SignTextColor", 0xFF000000).putByte("IgnoreLighting", (byte) 0).build()).build());
            out.writeTag(NbtMap.builder().putString("id", "Banner").putInt("x", 1).putInt("y", -48).putInt("z", 2)
                    .putInt("Base", 15).putList("Patterns", NbtType.COMPOUND,
                            NbtMap.builder().putString("Pattern", "bo").putInt("Color", 0).build()).build());
        }
        LevelChunkPacket chunk = new LevelChunkPacket();
        chunk.setSubChunksLength(2);
        chunk.setData(data);
        t.bedrock(chunk);

        ClientboundLevelChunkWithLightPacket java = t.sentJava(ClientboundLevelChunkWithLightPacket.class).getFirst();
        Map<String, CompoundTag> tags = new HashMap<>();
        // The Java block-entity entries keep their fields private, so every declared field is
        // copied into a name-to-value map by reflection. The optional "tag" is then stored under
        // the string form of "type"; entries without a tag are skipped, and a second entry of the
        // same type would replace the first.
        for (Object info : java.chunkData().getBlockEntitiesData()) {
            Map<String, Object> fields = new HashMap<>();
            for (Field field : info.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                fields.put(field.getName(), field.get(info));
            }
            ((Optional<?>) fields.get("tag")).ifPresent(tag -> tags.put(fields.get("type").toString(), (CompoundTag) tag));
        }
        assertEquals(StringTag.valueOf("Loot"), tags.get("minecraft:chest").get("CustomName")); // its items: not sent
        assertEquals(List.of(StringTag.valueOf("Hello"), StringTag.valueOf("world"), StringTag.valueOf(""), StringTag.valueOf("")),
                ((CompoundTag) tags.get("minecraft:sign").get("front_text")).get("messages"));
        CompoundTag border = new CompoundTag();
        border.putString("pattern", "minecraft:border");
        border.putString("color", "black");
        assertEquals(List.of(border), tags.get("minecraft:banner").get("patterns"));
    }

    @Test
    void aGrassGreenMapPixelReachesTheJavaMapAsGrass() {
        TestSession t = TestSession.joined(start(0));
        ClientboundMapItemDataPacket map = new ClientboundMapItemDataPacket();
        map.setUniqueMapId(5);
        map.setWidth(1);
        map.setHeight(1);
        map.setColors(new int[] {0xFF38B27F}); // 0x7FB238 as Bedrock's ABGR
        t.bedrock(map);
        // A Java map colour byte is base colour × 4 + brightness, so grass (base 1) at the
        // brightest level (2) gives 1 × 4 + 2 = 6.
        assertEquals(6, t.sentJava(net.minecraft.network.protocol.game.ClientboundMapItemDataPacket.class).getLast()
                .colorPatch().mapColors()[0], "grass at full brightness");
    }

    @Test
    void onlyTheOverworldHasSkyLightWhenTheDimensionTypeLookupFails() {
        // Each dimension gets a fresh session whose registries have DIMENSION_TYPE filtered out,
        // so the dimension-type lookup during the join fails. After that, only dimension 0 may
        // report sky light.
        for (int dimension = 0; dimension <= 2; dimension++) {
            TestSession t = new TestSession();
            t.registries = new RegistryAccess.ImmutableRegistryAccess(TestSession.clientRegistries().registries()
                    .filter(e -> !e.key().equals(Registries.DIMENSION_TYPE))).freeze(); // no dimension types
            // The join is driven by hand here instead of through TestSession.joined, so that the
            // stripped registries assigned just above are the ones used.
            JoinController.onBedrock(t.session, start(dimension));
            t.session.fireStart();
            assertEquals(dimension == 0, t.session.state(WorldState.class).dimension().hasSkyLight(), "dimension " + dimension);
        }
    }
}
