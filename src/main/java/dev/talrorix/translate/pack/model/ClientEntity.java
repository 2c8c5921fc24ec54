package dev.talrorix.translate.pack.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.translate.pack.content.LenientJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The parsed description of a {@code minecraft:client_entity} (or {@code minecraft:attachable}):
 * texture bindings, geometry, materials, render controllers, animations and scripts.
 */
public record ClientEntity(
        String identifier,
        Map<String, String> textures,
        Map<String, String> geometries,
        Map<String, String> materials,
        List<Conditional> renderControllers,
        /** Named animation/controller references bound here. */
        Map<String, String> animations,
        /** {@code scripts.initialize} expressions. */
        List<String> initialize,
        /** {@code scripts.pre_animation} expressions. */
        List<String> preAnimation,
        /** Legacy {@code animation_controllers} entries followed by {@code scripts.animate}, each a
         *  name with its (possibly empty) condition. */
        List<Conditional> animate,
        /** {@code scripts.scale} / {@code scalex} / {@code scaley} / {@code scalez} author expressions
         *  (null when absent). */
        String scale,
        String scaleX,
        String scaleY,
        String scaleZ,
        /** {@code item} bindings with lower-cased keys; empty when absent. */
        Map<String, String> items) {

    /** A name paired with the literal Molang condition it is gated by (empty when none). */
    public record Conditional(String name, String condition) {
    }

    /** All client-render entity descriptions found in one resolved JSON root. */
    public static List<ClientEntity> parse(JsonObject root) {
        List<ClientEntity> out = new ArrayList<>();
        if (root == null) {
            return out;
        }
        // Both description types come from the same root, with client entities listed before
        // attachables.
        String[] types = {"minecraft:client_entity", "minecraft:attachable"};
        for (String type : types) {
            JsonElement value = LenientJson.get(root, type);
            if (value == null) {
                continue;
            }
            List<JsonElement> entries = new ArrayList<>();
            // The type value may be one object or an array of them.
            if (value.isJsonArray()) {
                value.getAsJsonArray().forEach(entries::add);
            } else {
                entries.add(value);
            }
            for (JsonElement entry : entries) {
                JsonObject description = LenientJson.object(entry, "description");
                // Entries without a description, or without a non-blank identifier, are skipped.
                ClientEntity parsed = description == null ? null : of(description);
                if (parsed != null) {
                    out.add(parsed);
                }
            }
        }
        return out;
    }

    static ClientEntity of(JsonObject description) {
        String identifier = LenientJson.string(description, "identifier", null);
        if (identifier == null || identifier.isBlank()) {
            return null;
        }
        // stringMap returns a modifiable map. Legacy controllers are added into it below before it
        // is wrapped read-only.
        Map<String, String> animations = stringMap(LenientJson.object(description, "animations"));
        JsonArray legacyControllers = LenientJson.array(description, "animation_controllers");
        List<Conditional> animate = new ArrayList<>();
        if (legacyControllers != null) {
            for (JsonElement element : legacyControllers) {
                if (!element.isJsonObject()) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                    String name = e.getKey().toLowerCase(Locale.ROOT);
                    // A legacy controller binds its name in animations, replacing any same-named
                    // entry. It is then animated with no condition, ahead of every scripts.animate
                    // entry.
                    animations.put(name, LenientJson.asString(e.getValue(), ""));
                    animate.add(new Conditional(name, ""));
                }
            }
        }

        JsonObject scripts = LenientJson.object(description, "scripts");
        animate.addAll(conditionals(LenientJson.array(scripts, "animate")));
        JsonObject item = LenientJson.object(description, "item");
        return new ClientEntity(identifier.toLowerCase(Locale.ROOT),
                stringMap(LenientJson.object(description, "textures")),
                stringMap(LenientJson.object(description, "geometry")),
                stringMap(LenientJson.object(description, "materials")),
                conditionals(LenientJson.array(description, "render_controllers")),
                Collections.unmodifiableMap(animations),
                strings(scripts, "initialize"),
                strings(scripts, "pre_animation"),
                List.copyOf(animate),
                scriptValue(scripts, "scale"),
                scriptValue(scripts, "scalex"),
                scriptValue(scripts, "scaley"),
                scriptValue(scripts, "scalez"),
                stringMap(item));
    }

    /** A string→string object map (lower-cased keys) — empty when the block is absent. */
    private static Map<String, String> stringMap(JsonObject object) {
        // Keeps file order. The map is returned modifiable, and textures, geometry, materials and
        // item keep it as such.
        Map<String, String> out = new LinkedHashMap<>();
        if (object == null) {
            return out;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Non-string values are dropped. Keys differing only in case leave the later value.
            String value = LenientJson.asString(entry.getValue(), null);
            if (value != null) {
                out.put(entry.getKey().toLowerCase(Locale.ROOT), value);
            }
        }
        return out;
    }

    /** A JSON array of either bare string names or {@code {name: condition}} objects — the shared
     *  shape of {@code render_controllers} and {@code scripts.animate}. */
    private static List<Conditional> conditionals(JsonArray array) {
        List<Conditional> out = new ArrayList<>();
        if (array == null) {
            return out;
        }
        for (JsonElement element : array) {
            if (element.isJsonPrimitive()) {
                out.add(new Conditional(element.getAsString().toLowerCase(Locale.ROOT), ""));
            } else if (element.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                    out.add(new Conditional(e.getKey().toLowerCase(Locale.ROOT),
                            LenientJson.asString(e.getValue(), "")));
                }
            }
        }
        return out;
    }

    /** A string-valued script block as a list (the value can be a string or an array of strings). */
    private static List<String> strings(JsonObject parent, String key) {
        List<String> out = new ArrayList<>();
        JsonElement value = parent == null ? null : LenientJson.get(parent, key);
        if (value == null) {
            return out;
        }
        if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                String s = LenientJson.asString(element, null);
                if (s != null) {
                    out.add(s);
                }
            }
        } else {
            String s = LenientJson.asString(value, null);
            if (s != null) {
                out.add(s);
            }
        }
        return List.copyOf(out);
    }

    /** A single-string script value (the scale family) or null when absent. */
    private static String scriptValue(JsonObject scripts, String key) {
        JsonElement value = scripts == null ? null : LenientJson.get(scripts, key);
        // Null both when the key is absent and when its value is not a string.
        return value == null ? null : LenientJson.asString(value, null);
    }

    /** The texture bound to {@code key}, or null when absent. */
    public String texture(String key) {
        // Lower-cased to match the stored keys; key must be non-null.
        return textures.get(key.toLowerCase(Locale.ROOT));
    }

    /** Geometry name reference bound to {@code key}, or null when absent. */
    public String geometry(String key) {
        // Lower-cased to match the stored keys; key must be non-null.
        return geometries.get(key.toLowerCase(Locale.ROOT));
    }
}
