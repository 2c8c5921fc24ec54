/*
 * Reads Bedrock geometry JSON, in both the modern `minecraft:geometry` array and legacy top-level
 * `geometry.*` keys, into Raw records that keep each bone as untouched JSON. Library indexes those
 * records by lower-cased id. On get it flattens the parent chain, merging bones by name and
 * filling texture and visibility fields, then turns the merged bone JSON into engine bones through
 * bones(), cube(), locators() and polyMesh(). Malformed entries are skipped rather than thrown on,
 * and caps bound bones, cubes, polygons and vectors. A resolved result is cached only when every
 * parent in its chain was found.
 */
package dev.talrorix.translate.pack.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.content.LenientJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Parses Bedrock geometry JSON into engine geometry fail-soft, with inheritance. */
public final class GeometryParser {
    /**
     * Default passed to vec3 when a bone's rotation or pivot, or a cube's origin, is absent.
     */
    private static final float[] ZERO3  = {0f, 0f, 0f};
    /**
     * Only these six face names are read from a per-face uv object, and their order here sets the
     * iteration order of the resulting face map.
     */
    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};

    // Caps on geometry read from third-party packs, stopping runaway output.
    public static final int MAX_BONES = 1024;
    /**
     * The cube cap applies to all bones of one geometry together, while the polygon cap applies to
     * each mesh on its own.
     */
    public static final int MAX_CUBES = 16384;
    public static final int MAX_POLYS = 65536;
    /** Inheritance-chain bound; beyond it resolution gives up. */
    public static final int MAX_INHERITANCE = 16;

    /** Unresolved geometry, exactly as written, plus its inheritance parent and visibility data. */
    public record Raw(String id, String parent, Integer textureWidth, Integer textureHeight,
            Float visibleWidth, Float visibleHeight, float[] visibleOffset, List<JsonObject> bones) {}

    private GeometryParser() {}

    /** All geometry in one file — the modern `minecraft:geometry` array plus legacy `geometry.x` keys. */
    public static List<Raw> parse(JsonObject root) {
        // A null root yields an empty list, never null.
        List<Raw> out = new ArrayList<>();
        if (root == null) return out;

        JsonArray modern = LenientJson.array(root, "minecraft:geometry");
        if (modern != null) {
            for (JsonElement el : modern) {
                if (!el.isJsonObject()) continue;
                JsonObject g = el.getAsJsonObject();
                JsonObject desc = LenientJson.object(g, "description");
                String id = LenientJson.string(desc, "identifier", null);
                if (id == null) continue;
                String parent = null;
                // The identifier splits at its first colon into own id and parent, so
                // "geometry.a:geometry.b" gives id "geometry.a" and parent "geometry.b"; a colon
                // at index 0 keeps the whole string as the id with no parent.
                int colon = id.indexOf(':');
                if (colon > 0) { parent = id.substring(colon + 1); id = id.substring(0, colon); }
                out.add(new Raw(id, parent,
                        intOrNull(desc, "texture_width"),
                        intOrNull(desc, "texture_height"),
                        floatOrNull(desc, "visible_bounds_width"),
                        floatOrNull(desc, "visible_bounds_height"),
                        LenientJson.vec3(desc, "visible_bounds_offset", null),
                        boneJson(LenientJson.array(g, "bones"))));
            }
        }
        // Scans every top-level key; "minecraft:geometry" doesn't start with "geometry.", so
        // modern entries aren't read twice.
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            String key = e.getKey();
            if (!key.toLowerCase(Locale.ROOT).startsWith("geometry.")) continue;
            if (!e.getValue().isJsonObject()) continue;
            JsonObject g = e.getValue().getAsJsonObject();
            // Legacy `geometry.name:parent`, or just the full id.
            String id = key;
            String parent = null;
            int colon = key.indexOf(':');
            if (colon > 0) { id = key.substring(0, colon); parent = key.substring(colon + 1); }
            out.add(new Raw(id, parent,
                    intOrNull(g, "texturewidth"),
                    intOrNull(g, "textureheight"),
                    floatOrNull(g, "visible_bounds_width"),
                    floatOrNull(g, "visible_bounds_height"),
                    LenientJson.vec3(g, "visible_bounds_offset", null),
                    boneJson(LenientJson.array(g, "bones"))));
        }
        return out;
    }

    // ==================== leniency: a bad field is absent, a bad value is a default ====================

    private static Integer intOrNull(JsonElement parent, String key) {
        // Returns null for a missing parent object or key, and for non-primitive values.
        JsonElement el = parent != null && parent.isJsonObject()
                ? LenientJson.get(parent.getAsJsonObject(), key) : null;
        // Truncates to int and treats zero or negative as absent, so 12.7 becomes 12 and 0 becomes
        // null, letting resolve fall back to the parent or to 64.
        return el != null && el.isJsonPrimitive()
                ? (int) LenientJson.asFloat(el, 0f) > 0 ? (int) LenientJson.asFloat(el, 0f) : null : null;
    }

    private static Float floatOrNull(JsonElement parent, String key) {
        JsonElement el = parent != null && parent.isJsonObject()
                ? LenientJson.get(parent.getAsJsonObject(), key) : null;
        // Unlike intOrNull, zero and negative values are kept; 0 is passed to asFloat as its
        // fallback.
        return el != null && el.isJsonPrimitive() ? LenientJson.asFloat(el, 0f) : null;
    }

    /** Bone entries, capped and de-duplicated by name. */
    private static List<JsonObject> boneJson(JsonArray arr) {
        List<JsonObject> out = new ArrayList<>();
        if (arr == null) return out;
        // Names are compared lower-cased, so "Head" after "head" is dropped and the first
        // occurrence wins; unnamed bones are dropped too.
        Set<String> seen = new HashSet<>();
        for (JsonElement e : arr) {
            // The cap counts kept bones, and the stat is bumped once before the loop stops.
            if (out.size() >= MAX_BONES) { DebugStats.inc("pack.limits.geometry"); break; }
            if (!e.isJsonObject()) continue;
            String name = LenientJson.string(e, "name", null);
            if (name == null || !seen.add(name.toLowerCase(Locale.ROOT))) continue;
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** Parse the bones of one geometry into engine bones. */
    public static List<Geometry.Bone> bones(List<JsonObject> boneArr) {
        List<Geometry.Bone> out = new ArrayList<>();
        // One budget is shared by every bone, so the whole geometry holds at most MAX_CUBES cubes;
        // each later bone that meets the spent budget bumps the stat once and is still added,
        // without cubes.
        int cubeBudget = MAX_CUBES;
        for (JsonObject bj : boneArr) {
            if (out.size() >= MAX_BONES) break;
            String name = LenientJson.string(bj, "name", null);
            // Needed because merged and builtin or fallback bone JSON hasn't passed through
            // boneJson's name filter.
            if (name == null) continue;
            // legacy "rotation" or the modern "bind_pose_rotation"
            float[] rot = LenientJson.vec3(bj, "rotation", null);
            // When both keys exist, legacy "rotation" wins.
            if (rot == null) rot = LenientJson.vec3(bj, "bind_pose_rotation", ZERO3);
            boolean mirror = LenientJson.bool(bj, "mirror", false);
            float inflate = LenientJson.number(bj, "inflate", 0f);

            List<Geometry.Cube> cubes = new ArrayList<>();
            JsonArray cubesArr = LenientJson.array(bj, "cubes");
            if (cubesArr != null) {
                for (JsonElement ce : cubesArr) {
                    if (cubeBudget <= 0) { DebugStats.inc("pack.limits.geometry"); break; }
                    Geometry.Cube c = cube(ce);
                    // Only cubes that parse count against the budget.
                    if (c != null) { cubes.add(c); cubeBudget--; }
                }
            }
            out.add(new Geometry.Bone(name,
                    LenientJson.string(bj, "parent", null),
                    LenientJson.vec3(bj, "pivot", ZERO3), rot, mirror, inflate,
                    LenientJson.bool(bj, "neverRender", false) || LenientJson.bool(bj, "never_render", false),
                    List.copyOf(cubes),
                    locators(LenientJson.object(bj, "locators")),
                    polyMesh(LenientJson.object(bj, "poly_mesh")),
                    LenientJson.string(bj, "binding", null)));
        }
        return out;
    }

    private static Geometry.Cube cube(JsonElement el) {
        // Returns null for non-objects and for cubes without a size, which bones() then skips.
        if (el == null || !el.isJsonObject()) return null;
        JsonObject c = el.getAsJsonObject();
        float[] origin = LenientJson.vec3(c, "origin", ZERO3);
        float[] size = LenientJson.vec3(c, "size", null);
        if (size == null) return null;                 // a cube with no size is invalid
        float[] rot = LenientJson.vec3(c, "rotation", null);
        // An all-zero rotation becomes null, so a zero rotation and an absent one look the same to
        // consumers.
        if (rot != null && rot[0] == 0 && rot[1] == 0 && rot[2] == 0) rot = null;
        float[] pivot = LenientJson.vec3(c, "pivot", null);
        JsonElement inflEl = LenientJson.get(c, "inflate");
        // Inflate and mirror stay null when the cube doesn't set them, keeping "unset" distinct
        // from an explicit 0 or false.
        Float inflate = inflEl == null ? null : LenientJson.asFloat(inflEl, 0f);
        JsonElement mirEl = LenientJson.get(c, "mirror");
        Boolean mirror = mirEl == null ? null : LenientJson.bool(c, "mirror", false);
        // uv is a per-face object OR a [u,v] box start.
        JsonElement uvEl = LenientJson.get(c, "uv");
        float[] boxUv = null;
        Map<String, Geometry.Face> faces = null;
        // An object selects per-face uv; anything else, including a missing uv, is read as a
        // box-uv start defaulting to [0, 0].
        if (uvEl != null && uvEl.isJsonObject()) {
            faces = new LinkedHashMap<>();
            for (String fn : FACES) {
                JsonObject fo = LenientJson.object(uvEl, fn);
                if (fo == null) continue;
                float[] uv = LenientJson.vec2(fo, "uv", null);
                // A face without uv is left out, while a missing uv_size defaults to 0 by 0.
                if (uv == null) continue;
                float[] us = LenientJson.vec2(fo, "uv_size", new float[]{0, 0});
                // Rounds to the nearest quarter turn, then wraps: 100 gives round(1.11)=1, so 90;
                // -90 gives -1, floorMod 3, so 270; 450 gives 5, wrapping to 90.
                int q = Math.round(LenientJson.number(fo, "uv_rotation", 0f) / 90f);
                q = Math.floorMod(q, 4) * 90; // snapped to a quarter turn in [0, 270]
                faces.put(fn, new Geometry.Face(uv[0], uv[1], us[0], us[1], q,
                        LenientJson.string(fo, "material_instance", null)));
            }
            // The map is non-null but may be empty when none of the six faces had a usable uv.
            faces = Collections.unmodifiableMap(faces);
        } else {
            boxUv = LenientJson.vec2(c, "uv", new float[]{0, 0});
        }
        return new Geometry.Cube(origin, size, rot, pivot, inflate, mirror, boxUv, faces);
    }

    /** Locators as a map; arrays and objects both normalize to an offset triple. */
    private static Map<String, float[]> locators(JsonObject loc) {
        // Absent locators give an empty immutable map.
        if (loc == null) return Map.of();
        Map<String, float[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : loc.entrySet()) {
            JsonElement v = e.getValue();
            float[] off = null;
            // Arrays need at least three entries, and extras are ignored; objects need an "offset"
            // triple; any other shape is dropped.
            if (v.isJsonArray() && v.getAsJsonArray().size() >= 3) {
                JsonArray arr = v.getAsJsonArray();
                off = new float[]{LenientJson.asFloat(arr.get(0), 0f), LenientJson.asFloat(arr.get(1), 0f),
                        LenientJson.asFloat(arr.get(2), 0f)};
            } else if (v.isJsonObject()) {
                off = LenientJson.vec3(v, "offset", null);
            }
            if (off != null) out.put(e.getKey(), off);
        }
        return Collections.unmodifiableMap(out);
    }

    /** Explicit polygon mesh; null when absent or without positions. */
    private static Geometry.PolyMesh polyMesh(JsonObject pm) {
        if (pm == null) return null;
        // A mesh without positions is null even if polys are present, so normals, uvs and polys
        // are discarded with it.
        float[][] positions = vectors(LenientJson.array(pm, "positions"), 3);
        float[][] normals = vectors(LenientJson.array(pm, "normals"), 3);
        float[][] uvs = vectors(LenientJson.array(pm, "uvs"), 2);
        if (positions.length == 0) return null; // a mesh without positions renders nothing
        JsonElement polysEl = LenientJson.get(pm, "polys");
        List<int[][]> polys = new ArrayList<>();
        if (polysEl != null && polysEl.isJsonArray()) {
            for (JsonElement pe : polysEl.getAsJsonArray()) {
                if (polys.size() >= MAX_POLYS) break;
                if (!pe.isJsonArray()) continue;
                JsonArray pj = pe.getAsJsonArray();
                // Only triangles and quads are kept, each corner being an array of at least three
                // indices, of which the first three are read.
                if (pj.size() < 3 || pj.size() > 4) continue; // invalid polygon - skipped
                int[][] corners = new int[pj.size()][];
                boolean valid = true;
                for (int i = 0; i < pj.size(); i++) {
                    JsonElement cv = pj.get(i);
                    // One malformed corner discards the whole polygon, while a bad number inside a
                    // corner only becomes 0.
                    if (!cv.isJsonArray() || cv.getAsJsonArray().size() < 3) { valid = false; break; }
                    JsonArray a = cv.getAsJsonArray();
                    // The leniency rule applies per element: one bad number must not cost the polygon.
                    corners[i] = new int[]{(int) LenientJson.asFloat(a.get(0), 0f),
                            (int) LenientJson.asFloat(a.get(1), 0f), (int) LenientJson.asFloat(a.get(2), 0f)};
                }
                if (valid) polys.add(corners);
            }
        } else if (polysEl != null && polysEl.isJsonPrimitive()) {
            // Index-free form: positions in groups of 3 (triangle_list) or 4 (quad_list).
            int step = "quad_list".equalsIgnoreCase(polysEl.getAsString()) ? 4 : 3;
            // With 10 positions, triangle_list gives 3 triangles over 0–8 and leaves position 9
            // unused, while quad_list gives 2 quads over 0–7.
            for (int base = 0; base + step <= positions.length && polys.size() < MAX_POLYS; base += step) {
                int[][] corners = new int[step][];
                // Each corner reuses the position index for all three slots, so normals and uvs
                // are read as parallel to positions.
                for (int i = 0; i < step; i++) corners[i] = new int[]{base + i, base + i, base + i};
                polys.add(corners);
            }
        }
        return new Geometry.PolyMesh(LenientJson.bool(pm, "normalized_uvs", false),
                positions, normals, uvs, polys.toArray(int[][][]::new));
    }

    /**
     * Per-array cap on positions, normals or uvs.
     */
    private static final int MAX_VECTORS = 262144;

    private static float[][] vectors(JsonArray arr, int len) {
        if (arr == null) return new float[0][];
        List<float[]> out = new ArrayList<>();
        for (JsonElement el : arr) {
            if (out.size() >= MAX_VECTORS) break;
            // Skipping a short or non-array entry shifts every later vector down one index, so
            // polygon indices count only kept entries.
            if (!el.isJsonArray() || el.getAsJsonArray().size() < len) continue;
            JsonArray a = el.getAsJsonArray();
            float[] v = new float[len];
            for (int i = 0; i < len; i++) v[i] = LenientJson.asFloat(a.get(i), 0f);
            out.add(v);
        }
        return out.toArray(float[][]::new);
    }

    // ==================== inheritance + registry ====================

    /**
     * The geometry registry: {@link Raw} geometry indexed by id, with inheritance resolved on
     * {@link #get}.
     */
    public static final class Library {
        /**
         * Keys are lower-cased ids, and a later add with the same id replaces the earlier one.
         */
        private final Map<String, Raw> raw = new HashMap<>();
        /**
         * Entries cached here are not recomputed when add is called later.
         */
        private final Map<String, Geometry> resolved = new ConcurrentHashMap<>();
        /**
         * Consulted by resolve only after the pack's own entries and builtins miss, always with a
         * lower-cased id; the no-argument constructor's fallback finds nothing.
         */
        private final Function<String, Raw> fallback;

        public Library() { this(id -> null); }

        /** {@code fallback} resolves ids the local pack doesn't provide. */
        public Library(Function<String, Raw> fallback) { this.fallback = fallback; }

        public void add(Raw g) { raw.put(g.id().toLowerCase(Locale.ROOT), g); }
        public void addAll(List<Raw> gs) { for (Raw g : gs) add(g); }
        /**
         * Checks the pack, then builtins, then the fallback, all with the lower-cased id.
         */
        public boolean contains(String id) { return id != null && (raw.containsKey(id.toLowerCase(Locale.ROOT))
                || BuiltinGeometry.raw(id.toLowerCase(Locale.ROOT)) != null
                || fallback.apply(id.toLowerCase(Locale.ROOT)) != null); }

        /** The locally-registered, unmerged definition. */
        public Raw raw(String id) { return id == null ? null : raw.get(id.toLowerCase(Locale.ROOT)); }

        /** True when resolving these ids or their parents needs geometry absent from this pack. */
        public boolean refersOutside(Iterable<String> ids) {
            for (String id : ids) {
                // Null and blank ids are ignored; the fallback isn't consulted, so anything only
                // it provides counts as outside.
                if (id != null && !id.isBlank() && local(id.toLowerCase(Locale.ROOT)) == null) return true;
            }
            // Checks the direct parent of every registered geometry, not only those reachable from
            // ids.
            for (Raw g : raw.values()) {
                if (g.parent() != null && local(g.parent().toLowerCase(Locale.ROOT)) == null) return true;
            }
            return false;
        }
        /**
         * Pack entries shadow builtins of the same id.
         */
        private Raw local(String id) {
            Raw parsed = raw.get(id);
            return parsed != null ? parsed : BuiltinGeometry.raw(id);
        }

        public int size() { return raw.size(); }
        public Set<String> ids() { return Collections.unmodifiableSet(raw.keySet()); }

        /** The cached fully-resolved geometry once an unbroken inheritance chain has completed. */
        public Geometry getComplete(String id) {
            Geometry g = get(id);
            // get runs first and fills the cache when the chain was whole, so the containsKey test
            // separates complete results from hole-dependent ones; a null id stops at g == null.
            return g != null && resolved.containsKey(id.toLowerCase(Locale.ROOT)) ? g : null;
        }

        /**
         * The fully-resolved geometry: bones merge by name along the inheritance chain, texture and
         * visibility fields fall back child → parent, and the id is the geometry's own. Results are
         * cached only when the whole chain resolved.
         */
        public Geometry get(String id) {
            if (id == null) return null;
            String key = id.toLowerCase(Locale.ROOT);
            Geometry cached = resolved.get(key);
            if (cached != null) return cached;
            // A one-element array acts as a flag that each recursion level can set.
            boolean[] incomplete = {false};
            // A fresh visiting set per call confines cycle detection to this resolution.
            Raw flat = resolve(key, new HashSet<>(), incomplete);
            if (flat == null) return null;
            Geometry g = new Geometry(flat.id(),
                    flat.textureWidth(), flat.textureHeight(),
                    flat.visibleWidth(), flat.visibleHeight(), flat.visibleOffset(),
                    List.copyOf(GeometryParser.bones(flat.bones())));
            // Incomplete results are rebuilt on every call, so a parent added later is picked up.
            if (!incomplete[0]) resolved.put(key, g); // a hole-dependent answer heals in when its parent arrives
            return g;
        }

        /** Flattens the chain into one parentless {@link Raw}; marks {@code incomplete} on a missing parent. */
        private Raw resolve(String key, Set<String> visiting, boolean[] incomplete) {
            Raw g = local(key);
            if (g == null) g = fallback.apply(key);
            // Returns null on a miss, on a revisit within the chain (a cycle), or past
            // MAX_INHERITANCE levels; below the top each of these marks the child incomplete, so
            // for A→B→A, B resolves without a parent and nothing is cached.
            if (g == null || visiting.size() >= GeometryParser.MAX_INHERITANCE || !visiting.add(key)) return null;
            Raw parent = g.parent() == null ? null
                    : resolve(g.parent().toLowerCase(Locale.ROOT), visiting, incomplete);
            if (g.parent() != null && parent == null) incomplete[0] = true;

            List<JsonObject> bones = new ArrayList<>();
            if (parent != null) {
                // Parent order preserved, child overrides, then child-only bones appended.
                for (JsonObject pb : parent.bones()) {
                    JsonObject cb = find(g.bones(), LenientJson.string(pb, "name", ""));
                    bones.add(cb != null ? merge(pb, cb) : pb);
                }
                for (JsonObject cb : g.bones()) {
                    if (find(parent.bones(), LenientJson.string(cb, "name", "")) == null) bones.add(cb);
                }
            } else {
                bones.addAll(g.bones());
            }
            // Truncation follows the merge because parent bones plus child-only bones can exceed
            // the cap.
            if (bones.size() > MAX_BONES) bones = new ArrayList<>(bones.subList(0, MAX_BONES));

            // Texture and visibility fields fill from the parent only when the child declared none.
            int texW = g.textureWidth() != null ? g.textureWidth() : parent != null ? parent.textureWidth() : 64;
            int texH = g.textureHeight() != null ? g.textureHeight() : parent != null ? parent.textureHeight() : 64;
            float vw = g.visibleWidth() != null ? g.visibleWidth()
                    : parent != null ? parent.visibleWidth() : 1f;
            float vh = g.visibleHeight() != null ? g.visibleHeight()
                    : parent != null ? parent.visibleHeight() : 1f;
            float[] vo = g.visibleOffset() != null ? g.visibleOffset()
                    : parent != null ? parent.visibleOffset() : new float[]{0, 0, 0};
            // Removing on the way out keeps visiting equal to the current chain, whose size the
            // depth check counts.
            visiting.remove(key);
            // The null parent marks the record as flattened.
            return new Raw(g.id(), null, texW, texH, vw, vh, vo, List.copyOf(bones));
        }

        private static JsonObject find(List<JsonObject> bones, String name) {
            for (JsonObject b : bones) {
                // Names match case-insensitively, and the first match wins.
                if (LenientJson.string(b, "name", "").equalsIgnoreCase(name)) return b;
            }
            return null;
        }

        /** Child keys override parent keys; untouched parent keys survive (pivot, rotation, inflate...). */
        private static JsonObject merge(JsonObject parent, JsonObject child) {
            // The copy keeps the parent's bone JSON unchanged; overrides are per top-level key, so
            // a child bone that sets only "cubes" keeps the parent's pivot and rotation but
            // replaces its whole cube list.
            JsonObject out = parent.deepCopy();
            for (Map.Entry<String, JsonElement> e : child.entrySet()) out.add(e.getKey(), e.getValue());
            return out;
        }
    }
}
