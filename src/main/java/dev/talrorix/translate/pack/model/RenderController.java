/*
 * Turns one resource's render_controllers JSON into immutable records that keep every value as
 * Molang expression text, and also supplies three engine-intrinsic vanilla controllers and the
 * glob matcher used on material and part-visibility patterns. parse walks each object-valued entry
 * and assembles its fields through the private helpers patterns, color, channel and uvAnim. The
 * static fields depend on declaration order: DEFAULT, ITEM_DEFAULT and ARMOR must be initialised
 * before VANILLA reads their ids, and the public builtin lookup only works once VANILLA exists.
 */
package dev.talrorix.translate.pack.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.translate.pack.content.LenientJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Bedrock render controller: one {@code render_controllers} entry,
 * with its arrays, geometry, textures, material and part-visibility
 * patterns, colors and UV animation kept as Molang expression text.
 *
 * <p>Parsing is lenient: entries that are not objects are skipped and
 * missing values fall back to defaults.
 *
 * @param arrays textures/geometry/materials arrays by name (without
 *               the {@code array.} prefix)
 */
public record RenderController(
        String id,
        Map<String, List<String>> arrays,
        String geometry,
        List<String> textures,
        List<Map.Entry<String, String>> materials,
        List<Map.Entry<String, String>> partVisibility,
        String[] color,
        String[] overlayColor,
        boolean ignoreLighting,
        String[] uvAnim,
        String[] hurtColor,
        String[] fireColor,
        boolean filterLighting,
        // the light color multiplier as a Molang expression, or null
        String lightMultiplier) {

    /** Engine-intrinsic vanilla controller by id (case-insensitive), or null. */
    public static RenderController builtin(final String id) {
        // VANILLA's keys are the literal ids, which are already lowercase, so lowering the
        // argument makes the lookup case-insensitive; a null id returns null without touching the
        // map.
        return id == null ? null : VANILLA.get(id.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * If VANILLA were declared above these three fields, its initialiser would call id() on null
     * fields and static initialisation would fail with a NullPointerException.
     */
    public static final RenderController DEFAULT =
            builtin("controller.render.default", "Material.default");
    public static final RenderController ITEM_DEFAULT = builtin("controller.render.item_default",
            "variable.is_enchanted ? Material.enchanted : Material.default");
    public static final RenderController ARMOR = builtin("controller.render.armor",
            "variable.is_enchanted ? Material.enchanted : Material.default");

    /**
     * Each built-in has no arrays, the default geometry and texture, and a single "*" material
     * pattern bound to the given expression; its color and UV fields are null, which is the same
     * marker parse uses for an absent block.
     */
    private static RenderController builtin(final String id, final String materialExpr) {
        return new RenderController(id, Map.of(), "Geometry.default",
                List.of("Texture.default"),
                List.of(java.util.Map.entry("*", materialExpr)),
                List.of(), null, null, false, null,
                null, null, false, null);
    }

    private static final java.util.Map<String, RenderController> VANILLA = java.util.Map.of(
            DEFAULT.id(), DEFAULT,
            ITEM_DEFAULT.id(), ITEM_DEFAULT,
            ARMOR.id(), ARMOR);

    /** Parses every controller in one json's {@code render_controllers}. */
    public static List<RenderController> parse(final JsonObject root) {
        final List<RenderController> out = new ArrayList<>();
        // When LenientJson.object yields null for render_controllers, the result is an empty list
        // rather than null.
        final JsonObject set = LenientJson.object(root, "render_controllers");
        if (set == null) return out;
        for (final Map.Entry<String, JsonElement> entry : set.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            final JsonObject body = entry.getValue().getAsJsonObject();
            final Map<String, List<String>> arrays = new LinkedHashMap<>();
            final JsonObject namespaces = LenientJson.object(body, "arrays");
            if (namespaces != null) {
                // arrays are grouped by kind ({"textures": {"Array.x": […]}});
                // names are stored lowercase without the "array." prefix
                for (final Map.Entry<String, JsonElement> ns : namespaces.entrySet()) {
                    if (!ns.getValue().isJsonObject()) continue;
                    for (final Map.Entry<String, JsonElement> member : ns.getValue().getAsJsonObject().entrySet()) {
                        // Array keys are case-folded and stripped, so "Array.Skins" is stored as
                        // "skins". The same name under two kinds lands on one map key, and the
                        // later put replaces the value while keeping the original insertion
                        // position.
                        String name = member.getKey().toLowerCase(java.util.Locale.ROOT);
                        if (name.startsWith("array.")) name = name.substring(6);
                        final List<String> values = new ArrayList<>();
                        if (member.getValue().isJsonArray()) {
                            for (final JsonElement value : member.getValue().getAsJsonArray()) {
                                // Values are passed through LenientJson.asString with "0" as the
                                // fallback, so every array keeps its length and indexes stay
                                // aligned.
                                values.add(LenientJson.asString(value, "0"));
                            }
                        }
                        // A member whose value is not a JSON array still gets an entry, holding an
                        // empty list.
                        arrays.put(name, List.copyOf(values));
                    }
                }
            }
            final List<String> textures = new ArrayList<>();
            final JsonArray textureList = LenientJson.array(body, "textures");
            if (textureList != null) {
                for (final JsonElement texture : textureList) {
                    // Unlike array values, textures that asString cannot read are dropped instead
                    // of becoming "0".
                    final String s = LenientJson.asString(texture, null);
                    if (s != null) textures.add(s);
                }
            }
            // The multiplier stays null when the key is missing, so a consumer can tell an absent
            // multiplier apart from one that is present.
            final JsonElement multiplier = LenientJson.get(body, "light_color_multiplier");
            out.add(new RenderController(entry.getKey().toLowerCase(java.util.Locale.ROOT),
                    arrays,
                    LenientJson.string(body, "geometry", "Geometry.default"),
                    List.copyOf(textures),
                    patterns(LenientJson.array(body, "materials")),
                    patterns(LenientJson.array(body, "part_visibility")),
                            color(LenientJson.object(body, "color"), "1"),
                    color(LenientJson.object(body, "overlay_color"), "1"),
                    LenientJson.bool(body, "ignore_lighting", false),
                    uvAnim(LenientJson.object(body, "uv_anim")),
                    color(LenientJson.object(body, "is_hurt_color"), "0"),
                    color(LenientJson.object(body, "on_fire_color"), "0"),
                    LenientJson.bool(body, "filter_lighting", false),
                    multiplier == null ? null : LenientJson.asString(multiplier, null)));
        }
        return out;
    }

    /** {@code [{pattern: expr}, …]} → ordered pairs. */
    private static List<Map.Entry<String, String>> patterns(final JsonArray list) {
        final List<Map.Entry<String, String>> out = new ArrayList<>();
        if (list == null) return out;
        for (final JsonElement element : list) {
            if (!element.isJsonObject()) continue;
            for (final Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                // A single array object may hold several pattern pairs. They are emitted in array
                // order, then in the object's own key order, which Gson preserves as insertion
                // order.
                out.add(Map.<String, String>entry(e.getKey(), LenientJson.asString(e.getValue(), "0")));
            }
        }
        return List.copyOf(out);
    }

    private static String[] uvAnim(final JsonObject uv) {
        if (uv == null) return null;
        // offset xy, scale xy — each an expression
        final String[] out = {"0", "0", "1", "1"};
        final JsonArray offset = LenientJson.array(uv, "offset");
        final JsonArray scale = LenientJson.array(uv, "scale");
        for (int i = 0; i < 2; i++) {
            if (offset != null && offset.size() > i) out[i] = LenientJson.asString(offset.get(i), "0");
            if (scale != null && scale.size() > i) out[2 + i] = LenientJson.asString(scale.get(i), "1");
        }
        return out;
    }

    /** An RGBA color block → four channel expressions; absent channels take
     *  the block's default {@code dflt}. */
    private static String[] color(final JsonObject block, final String dflt) {
        if (block == null) return null;
        return new String[] {
            channel(block, "r", dflt), channel(block, "g", dflt),
            channel(block, "b", dflt), channel(block, "a", dflt)
        };
    }

    private static String channel(final JsonObject block, final String key, final String dflt) {
        final JsonElement e = LenientJson.get(block, key);
        // channel only consults asString when the key is present; if asString cannot read the
        // value, the block's default is used instead.
        return e == null ? dflt : LenientJson.asString(e, dflt);
    }

    /** Bedrock material glob: {@code *} wildcards, case-insensitive. */
    public static boolean matches(final String pattern, final String name) {
        final String p = pattern.toLowerCase(java.util.Locale.ROOT);
        final String n = name.toLowerCase(java.util.Locale.ROOT);
        // classic wildcard match, iterative two-pointer
        int pi = 0, ni = 0, star = -1, resume = 0;
        while (ni < n.length()) {
            if (pi < p.length() && p.charAt(pi) == '*') {
                star = pi++;
                resume = ni;
            } else if (pi < p.length() && p.charAt(pi) == n.charAt(ni)) {
                pi++;
                ni++;
            } else if (star >= 0) {
                pi = star + 1;
                ni = ++resume;
            } else {
                // A mismatch with no earlier star to backtrack to means the name cannot match.
                return false;
            }
        }
        while (pi < p.length() && p.charAt(pi) == '*') pi++;
        return pi == p.length();
    }
}
