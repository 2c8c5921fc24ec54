// Stand-in for Fabric Loader / Fabric API (not served here): only what the mod uses.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader as the mod sees it: real game and config folders, and the mods whose fabric.mod.json is on
 * the class path. A host sets the game folder with {@link #setGameDir} (default: the current directory).
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private Map<String, ModContainer> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Sets the game folder, created if missing; config lives in its {@code config} folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path getGameDir() {
        return createDir(gameDir);
    }

    public Path getConfigDir() {
        return createDir(gameDir.resolve("config"));
    }

    private static Path createDir(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only mods with a fabric.mod.json count here, so built-in ids such as minecraft or java,
     * which Fabric Loader always provides, give empty.
     */
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    /** Reads every fabric.mod.json on the class path once (id and version only). */
    private synchronized Map<String, ModContainer> mods() {
        if (mods == null) {
            Map<String, ModContainer> found = new LinkedHashMap<>();
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        String id = json.has("id") ? json.get("id").getAsString() : null;
                        // A missing version becomes 0.0.0 here, while Fabric Loader rejects a mod
                        // without one.
                        String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
                        if (id != null) {
                            ModMetadata metadata = new ModMetadata(id, new Version(version));
                            // A repeated id keeps the first file found, while Fabric Loader fails
                            // on duplicate mods.
                            found.putIfAbsent(id, () -> metadata);
                        }
                    } catch (RuntimeException e) {
                        // An unreadable file is skipped like a mod that is not there.
                    }
                }
            } catch (IOException e) {
                // No class path listing: no mods.
            }
            mods = found;
        }
        return mods;
    }
}
