/*
 * Lazily loads a bundled JSON object that maps Bedrock pattern codes to Java pattern names, and
 * keeps it as an immutable map in a volatile field. `load` is synchronized and returns early once
 * the map is set, so concurrent first uses parse the file once. Readers go through `patterns()`,
 * which triggers `load` and rethrows an IOException unchecked. `javaPattern` is a direct lookup,
 * and `bedrockCode` scans the entries for the reverse mapping.
 */
package dev.talrorix.translate.world.blockentity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.talrorix.data.DataLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Bedrock banner pattern codes mapped to Java pattern names, loaded from the bundled
 * `banner_pattern_mappings.json`.
 */
public final class BannerPatterns {
    /**
     * Null until a load succeeds; volatile so readers see the finished map.
     */
    private static volatile Map<String, String> patterns;

    private BannerPatterns() {
    }

    public static synchronized void load() throws IOException {
        if (patterns != null) {
            return;
        }
        var map = new HashMap<String, String>();
        try (Reader reader = new InputStreamReader(DataLoader.resource("world/banner_pattern_mappings.json"),
                StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                // Each value must be a JSON primitive, and the root must be an object; otherwise
                // Gson throws and the field stays null, so the next call tries again.
                map.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // Assigned only after the whole file has been read, so a half-built map is never visible.
        patterns = Map.copyOf(map);
    }

    public static String javaPattern(String bedrockCode) {
        return patterns().get(bedrockCode);
    }

    private static Map<String, String> patterns() {
        if (patterns == null) {
            try {
                load();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return patterns;
    }

    /** The Bedrock code for a Java pattern, or null if none maps to it. */
    public static String bedrockCode(String javaPattern) {
        // If several codes map to the same Java name, whichever the map yields first wins;
        // Map.copyOf specifies no iteration order.
        for (Map.Entry<String, String> entry : patterns().entrySet()) {
            if (entry.getValue().equals(javaPattern)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
