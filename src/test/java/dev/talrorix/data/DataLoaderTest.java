/*
 * Loads the game, then runs DataLoader's private loadAll again by reflection with stderr captured,
 * so the log of one full pass can be searched for its completion line and for any ERROR entry. It
 * then builds block mappings from the loaded data and checks that the stone palette entry, the
 * dirt item and the stone item translate as expected.
 */
package dev.talrorix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.translate.item.ItemMappings;
import dev.talrorix.translate.world.WorldStateTest;
import dev.talrorix.translate.world.block.BlockData;
import dev.talrorix.translate.world.block.BlockMappings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DataLoaderTest {

    @Test
    void everyModuleLoadsItsDataWithoutAnErrorAndPaletteEntriesTranslate() throws Exception {
        TestSession.loadGame();
        assertTrue(DataLoader.isReady());
        // Run the loader's pass over every module again, with the log (slf4j-simple writes to stderr) captured.
        Method loadAll = DataLoader.class.getDeclaredMethod("loadAll");
        loadAll.setAccessible(true);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            loadAll.invoke(null);
        } finally {
            // The finally puts the real stderr back even when invoke throws, which it does with
            // InvocationTargetException when loadAll fails.
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Talrorix data loaded"), text);
        // The spaces around ERROR match the log level field, not the word inside a message.
        assertFalse(text.contains(" ERROR "), text);

        BlockMappings blocks = BlockMappings.create(BlockData.get(), true, List.of());
        int stone = WorldStateTest.paletteEntry("minecraft:stone").getInt("network_id");
        assertEquals(Blocks.STONE.defaultBlockState(), blocks.java(stone));
        assertEquals(Items.DIRT, ItemMappings.javaTargets("minecraft:dirt").getFirst().item());
        assertEquals("minecraft:stone", ItemMappings.bedrockTarget(Items.STONE).identifier());
    }
}
