/*
 * Checks LegacyData.migrate against a temporary game folder. With both an old and a current config
 * folder present, running it twice leaves both config files unchanged and still moves the old
 * game-folder data into the talrorix folder. The hooks before and after each test point the
 * loader's game directory at the temporary folder and then restore it.
 */
package dev.talrorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyDataTest {
    @TempDir
    Path game;
    private Path previousGame;

    @BeforeEach
    void useTempGameFolder() {
        previousGame = FabricLoader.getInstance().getGameDir();
        FabricLoader.setGameDir(game);
    }

    @AfterEach
    void restoreGameFolder() {
        FabricLoader.setGameDir(previousGame);
    }

    @Test
    void neverOverwritesAnExistingTalrorixFolder() throws Exception {
        // The two files hold different values, 14 and 6, so the assertions can tell which file
        // survived.
        Path old = Files.createDirectories(game.resolve("config/aquifer"));
        Path current = Files.createDirectories(game.resolve("config/talrorix"));
        Files.writeString(old.resolve("aquifer.json"), "{\"clickCpsLimit\": 14}");
        Files.writeString(current.resolve("talrorix.json"), "{\"clickCpsLimit\": 6}");
        // A data folder outside config, which the migration should move regardless of the config
        // outcome.
        Files.createDirectories(game.resolve("aquifer/bedrock-packs"));

        LegacyData.migrate();
        // The second run must also leave everything as the first one did.
        LegacyData.migrate();

        assertEquals("{\"clickCpsLimit\": 6}", Files.readString(current.resolve("talrorix.json")));
        assertEquals("{\"clickCpsLimit\": 14}", Files.readString(old.resolve("aquifer.json")));
        // The game-folder data moves on its own, whatever happened to the config.
        assertTrue(Files.isDirectory(game.resolve("talrorix/bedrock-packs")));
        assertTrue(Files.notExists(game.resolve("aquifer")));
    }
}
