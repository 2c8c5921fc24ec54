/*
 * Tests loading, sanitising and saving of TalrorixConfig against a temporary
 * config/talrorix/talrorix.json. Each test points the loader's game folder at a temporary folder
 * and resets the global config with apply(new TalrorixConfig()) before and after. This matters
 * because get() returns shared state that would otherwise carry over between tests. The tests
 * cover clamping on load, listener calls on save, repair of out-of-range and null values through
 * read and sanitize, and the handling of broken or missing files.
 */
package dev.talrorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.bedrock.Transport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalrorixConfigTest {
    @TempDir
    Path game;
    private Path previousGame;
    private Path file;

    @BeforeEach
    void useTempGameFolder() throws Exception {
        previousGame = FabricLoader.getInstance().getGameDir();
        FabricLoader.setGameDir(game);
        file = Files.createDirectories(game.resolve("config/talrorix")).resolve("talrorix.json");
        // Resetting here keeps a config applied by an earlier test from affecting this one.
        TalrorixConfig.apply(new TalrorixConfig());
    }

    @AfterEach
    void restoreDefaults() {
        TalrorixConfig.apply(new TalrorixConfig());
        FabricLoader.setGameDir(previousGame);
    }

    @Test
    void loadsClampsAndSavesTheSettingsFile() throws Exception {
        // Only two settings are in the file; bedrockPhysics being true shows that the rest come
        // from defaults.
        Files.writeString(file, "{\"bedrockCombat\": false, \"clickCpsLimit\": 50}");
        AtomicInteger saves = new AtomicInteger();
        Runnable listener = saves::incrementAndGet;
        TalrorixConfig.addListener(listener);
        try {
            TalrorixConfig.init();
            TalrorixConfig cfg = TalrorixConfig.get();
            assertFalse(cfg.bedrockCombat);
            // 50 is above the allowed range and is clamped to 20 on load.
            assertEquals(20, cfg.clickCpsLimit);
            assertTrue(cfg.bedrockPhysics);

            cfg.lanDiscovery = false;
            // init and save together must notify the listener exactly once.
            TalrorixConfig.save();
        } finally {
            // Removing the listener in finally keeps a failed assertion from leaving it attached
            // to the shared config.
            TalrorixConfig.removeListener(listener);
        }
        // Reading the file back shows that save wrote both the changed setting and the ones loaded
        // earlier.
        TalrorixConfig back = TalrorixConfig.read(file);
        assertFalse(back.lanDiscovery);
        assertFalse(back.bedrockCombat);
        assertEquals(20, back.clickCpsLimit);
        assertEquals(1, saves.get());
    }

    @Test
    void outOfRangeValuesAreClampedOrReset() throws Exception {
        // Every value is out of range, blank or null, so one read checks the fallback of each
        // field.
        Files.writeString(file, """
                {"transport": null, "multiplayerTab": " ", "clickCpsLimit": 1, "movementTickBurst": 0,
                 "movementStepHeight": 1.5, "movementWaterBoxShrink": -0.1, "packCacheMegabytes": -5, "packGlyphScale": 9}""");
        TalrorixConfig low = TalrorixConfig.read(file);
        assertEquals(Transport.AUTO, low.transport);
        assertEquals("servers", low.multiplayerTab);
        // Low values are raised: a clickCpsLimit of 1 becomes 4 and a burst of 0 becomes 2, while
        // the null transport and the blank tab name fall back to their defaults.
        assertEquals(4, low.clickCpsLimit);
        assertEquals(2, low.movementTickBurst);
        // A step height of 1.5 and a water shrink of -0.1 are replaced by 0.6 and 0.3 rather than
        // cut to a bound, while 1.0 is kept further down.
        assertEquals(0.6F, low.movementStepHeight);
        assertEquals(0.3F, low.movementWaterBoxShrink);
        // A negative cache size of -5 clamps to 0.
        assertEquals(0L, low.packCacheMegabytes);
        assertEquals(0.5F, low.packGlyphScale);

        TalrorixConfig high = new TalrorixConfig();
        high.movementTickBurst = 15;
        high.packCacheMegabytes = Long.MAX_VALUE;
        high.packGlyphScale = Float.NaN;
        high.movementStepHeight = 1.0F;
        // sanitize applies the same rules to a config built in code: a burst of 15 is cut to 10,
        // Long.MAX_VALUE becomes MAX_PACK_CACHE_MEGABYTES, and a NaN glyph scale becomes 0.5.
        high.sanitize();
        assertEquals(10, high.movementTickBurst);
        assertEquals(TalrorixConfig.MAX_PACK_CACHE_MEGABYTES, high.packCacheMegabytes);
        assertEquals(0.5F, high.packGlyphScale);
        assertEquals(1.0F, high.movementStepHeight);
    }

    @Test
    void anUnreadableFileIsKeptAsBrokenAndDefaultsApply() throws Exception {
        // Both invalid JSON and an empty file count as unreadable.
        for (String bad : new String[] {"{ not json", ""}) {
            Files.writeString(file, bad);
            TalrorixConfig.init();
            assertEquals(10, TalrorixConfig.get().clickCpsLimit);
            // The bad contents are copied to talrorix.json.broken, the original file is left as it
            // was, and the default clickCpsLimit of 10 applies.
            assertEquals(bad, Files.readString(file.resolveSibling("talrorix.json.broken")));
            assertEquals(bad, Files.readString(file));
        }
        // A missing file is written with the defaults.
        Files.delete(file);
        TalrorixConfig.init();
        // Reading the file directly shows that init wrote the default value to disk.
        assertEquals(10, TalrorixConfig.read(file).clickCpsLimit);
    }
}
