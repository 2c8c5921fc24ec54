/*
 * Serves the built-in skin geometries from a map keyed by lower-cased id. The nested Holder runs
 * load the first time raw or isStandardSkin reaches it. load parses the bundled JSON leniently and
 * stores each geometry under its lower-cased id. A read or parse failure is logged and keeps
 * whatever was gathered so far, possibly nothing, so lookups then return null instead of throwing.
 */
package dev.talrorix.translate.pack.model;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;
import dev.talrorix.translate.pack.content.LenientJson;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The geometries the Bedrock client has built in: the standard humanoid skin geometries and
 * their parent, read once from the bundled {@code net/skin_geometry.json}.
 */
public final class BuiltinGeometry {
    private BuiltinGeometry() {}

    /** Loaded on first use; class initialisation makes the load happen once, safely. */
    private static final class Holder {
        static final Map<String, GeometryParser.Raw> RAW = load();
    }

    /** The unresolved built-in geometry for a lower-case id, or null. */
    public static GeometryParser.Raw raw(String lowerCaseId) {
        // The id must already be lower case, because the keys are stored lower-cased and an
        // upper-case id would miss.
        return lowerCaseId == null ? null : Holder.RAW.get(lowerCaseId);
    }

    /** Whether a skin names one of the standard built-in skin geometries; null is not one. */
    public static boolean isStandardSkin(String geometryName) {
        return geometryName != null && raw(geometryName.toLowerCase(Locale.ROOT)) != null;
    }

    private static Map<String, GeometryParser.Raw> load() {
        Map<String, GeometryParser.Raw> out = new HashMap<>();
        try (InputStream in = DataLoader.resource("net/skin_geometry.json")) {
            for (GeometryParser.Raw raw : GeometryParser.parse(LenientJson.parseObject(in.readAllBytes()))) {
                // If two ids become equal once lower-cased, the one parsed last is kept.
                out.put(raw.id().toLowerCase(Locale.ROOT), raw);
            }
        } catch (IOException | RuntimeException e) {
            Talrorix.LOG.warn("Built-in skin geometry could not be read", e);
        }
        // The result is made unmodifiable because every caller shares this one map.
        return Map.copyOf(out);
    }
}
