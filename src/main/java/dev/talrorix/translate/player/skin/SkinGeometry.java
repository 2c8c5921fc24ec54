package dev.talrorix.translate.player.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bedrock geometry -> the Mojang 64x64 layout.
 *
 * Each fixed region of the 64x64 layout is filled from the Bedrock bone
 * that provides it.
 */
public final class SkinGeometry {

    /**
     * A box of w x h x d pixels laid flat in the skin, anchored at (u, v).
     */
    private record Part(
        String[] bones, // fallback order: first present in the cube set wins
        int u, int v, int w, int h, int d, boolean overlay) {}

    // Standard Steve (wide) and Alex (slim) arm widths.
    private static final Part[] WIDE = parts(4);

    /**
     * Slim arms are 3 pixels wide and wide arms are 4; every other part is the same in both.
     */
    private static final Part[] SLIM = parts(3);

    /**
     * Coordinates are in 64x64 units, and (u, v) is the top-left corner of the box's unfolded net.
     */
    private static Part[] parts(int arm) {
        // Overlay parts are drawn only from their own bone.
        return new Part[] {
            new Part(new String[] { "head" }, 0, 0, 8, 8, 8, false),
            new Part(new String[] { "hat", "headwear" }, 32, 0, 8, 8, 8, true),
            new Part(new String[] { "body" }, 16, 16, 8, 12, 4, false),
            new Part(new String[] { "jacket" }, 16, 32, 8, 12, 4, true),
            new Part(new String[] { "rightarm" }, 40, 16, arm, 12, 4, false),
            new Part(new String[] { "rightsleeve" }, 40, 32, arm, 12, 4, true),
            new Part(new String[] { "leftarm" }, 32, 48, arm, 12, 4, false),
            new Part(new String[] { "leftsleeve" }, 48, 48, arm, 12, 4, true),
            new Part(new String[] { "rightleg" }, 0, 16, 4, 12, 4, false),
            new Part(new String[] { "rightpants" }, 0, 32, 4, 12, 4, true),
            new Part(new String[] { "leftleg" }, 16, 48, 4, 12, 4, false),
            new Part(new String[] { "leftpants" }, 0, 48, 4, 12, 4, true)
        };
    }

    /** One face's rectangle; a cube's six are right, front, left, back, top, bottom. */
    private record Face(float u, float v, float w, float h) {}

    private record Cube(Face[] faces, float w, float h, float d) {}

    public record Parsed(Map<String, Cube> cubes, int textureWidth, int textureHeight,
                         boolean slimArms) {}

    private SkinGeometry() {}

    /** Whether the geometry name is one of the standard humanoid layouts;
     *  a missing name counts as standard. */
    public static boolean isStandard(String geometryName) {
        if (geometryName == null || geometryName.isEmpty()) return true;
        var name = geometryName.toLowerCase(Locale.ROOT);
        // The name is compared in lower case, so "Geometry.Humanoid" also counts as standard.
        return name.equals("geometry.humanoid.custom")
            || name.equals("geometry.humanoid.customslim")
            || name.equals("geometry.humanoid")
            || name.equals("geometry.humanoid.customslim.default");
    }

    /**
     * Pull the named geometry (or else the first one) out of the skin's
     * geometry JSON. Returns {@code null} when it is unusable.
     */
    public static Parsed parse(String geometryData, String geometryName) {
        // The literal text "null" is treated the same as absent data.
        if (geometryData == null || geometryData.isBlank() || geometryData.equals("null")) return null;
        JsonObject root;
        try {
            // JSON that is malformed or not an object throws a RuntimeException here, and this
            // method returns null.
            root = JsonParser.parseString(geometryData).getAsJsonObject();
        } catch (RuntimeException ignored) {
            return null;
        }

        JsonObject geometry = null;
        int texW = 64, texH = 64;

        // Both the descriptor list form and the older map of named entries
        // are handled.
        if (root.has("minecraft:geometry")) {
            JsonArray list = root.getAsJsonArray("minecraft:geometry");
            for (JsonElement item : list) {
                var entry = item.getAsJsonObject();
                var desc = entry.has("description") ? entry.getAsJsonObject("description") : new JsonObject();
                var identifier = desc.has("identifier") ? desc.get("identifier").getAsString() : "";
                // The first entry is kept as a fallback, and a later one replaces it only if its
                // identifier matches. For entries A, B, C with the name B, A is taken first, then
                // B replaces it and the search stops.
                if (geometry != null && !identifier.equalsIgnoreCase(geometryName)) continue;
                geometry = entry;
                texW = desc.has("texture_width") ? desc.get("texture_width").getAsInt() : 64;
                texH = desc.has("texture_height") ? desc.get("texture_height").getAsInt() : 64;
                if (identifier.equalsIgnoreCase(geometryName)) break;
            }
        } else {
            for (var entry : root.entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                var key = entry.getKey();
                // Only the part of the key before a colon is compared with the requested name.
                int colon = key.indexOf(':');
                String name = colon >= 0 ? key.substring(0, colon) : key;
                if (!name.startsWith("geometry.")) continue;
                if (geometry != null && !name.equalsIgnoreCase(geometryName)) continue;
                geometry = entry.getValue().getAsJsonObject();
                texW = geometry.has("texturewidth") ? geometry.get("texturewidth").getAsInt() : 64;
                texH = geometry.has("textureheight") ? geometry.get("textureheight").getAsInt() : 64;
                if (name.equalsIgnoreCase(geometryName)) break;
            }
        }

        if (geometry == null || !geometry.has("bones")) return null;
        var cubes = new HashMap<String, Cube>();
        boolean slim = false;

        for (JsonElement boneEl : geometry.getAsJsonArray("bones")) {
            var bone = boneEl.getAsJsonObject();
            if (!bone.has("name") || !bone.has("cubes")) continue;
            // Bone names are lowercased and underscores are dropped, so "right_arm" and "RightArm"
            // both become "rightarm".
            var name = bone.get("name").getAsString().toLowerCase(Locale.ROOT).replace("_", "");
            var boneCubes = bone.getAsJsonArray("cubes");
            if (boneCubes.isEmpty()) continue;
            // Only the first cube of each bone is used.
            var cube = cube(boneCubes.get(0).getAsJsonObject(),
                bone.has("mirror") && bone.get("mirror").getAsBoolean());
            if (cube == null) continue;
            // When two bones normalise to the same name, the first one wins.
            cubes.putIfAbsent(name, cube);
            // A 3-pixel-wide left arm marks slim geometry.
            if (name.equals("leftarm") && Math.round(cube.w) == 3) slim = true;
        }

        // The texture size becomes a divisor in remap, so zero or negative values are rejected.
        if (texW <= 0 || texH <= 0) return null;
        return new Parsed(cubes, texW, texH, slim);
    }

    private static Cube cube(JsonObject cube, boolean mirror) {
        if (!cube.has("size")) return null;
        var size = cube.getAsJsonArray("size");
        float w = size.get(0).getAsFloat(), h = size.get(1).getAsFloat(), d = size.get(2).getAsFloat();
        var uv = cube.get("uv");
        if (uv == null) return null;
        // Worked example, head at (0, 0) and 8x8x8: right at (0,8), front at (8,8), left at
        // (16,8), back at (24,8), top at (8,0), bottom at (16,0).
        if (uv.isJsonArray()) {
            // Box UV: right, front, left and back side by side d below (u, v),
            // top and bottom above the front and left.
            float u = uv.getAsJsonArray().get(0).getAsFloat();
            float v = uv.getAsJsonArray().get(1).getAsFloat();
            return new Cube(new Face[] {
                new Face(u, v + d, d, h),
                new Face(u + d, v + d, w, h),
                new Face(u + d + w, v + d, d, h),
                new Face(u + d + w + d, v + d, w, h),
                new Face(u + d, v, w, d),
                new Face(u + d + w, v, w, d)
            }, w, h, d);
        }
        // Per-face UV: each face names its own origin and, optionally, size.
        if (!uv.isJsonObject()) return null;
        var faces = uv.getAsJsonObject();
        // These are in the same order as the box-UV faces, so index i means the same face in both
        // branches.
        String[] names = { "east", "north", "west", "south", "up", "down" };
        // Each face's size defaults to what box UV would give it.
        float[][] defaults = { { d, h }, { w, h }, { d, h }, { w, h }, { w, d }, { w, d } };
        var out = new Face[6];
        for (int i = 0; i < 6; i++) {
            // A face that is not listed stays null, and remap skips it.
            if (!faces.has(names[i])) continue;
            var f = faces.getAsJsonObject(names[i]);
            if (!f.has("uv")) continue;
            var at = f.getAsJsonArray("uv");
            float fw = defaults[i][0], fh = defaults[i][1];
            if (f.has("uv_size")) {
                fw = f.getAsJsonArray("uv_size").get(0).getAsFloat();
                fh = f.getAsJsonArray("uv_size").get(1).getAsFloat();
            }
            out[i] = new Face(at.get(0).getAsFloat(), at.get(1).getAsFloat(), fw, fh);
        }
        return new Cube(out, w, h, d);
    }

    /**
     * Rebuild the skin into a 64x64 sheet (scaled up to 4x) from the bones
     * the geometry lists. A missing base bone is copied from the same place
     * in the source; a missing overlay is left transparent.
     */
    public static SkinImage remap(SkinImage source, Parsed geometry, boolean slim) {
        // This is source pixels per geometry texel; a 128x128 image with a 64x64 texture gives 2.
        float sx = (float) source.width / geometry.textureWidth;
        float sy = (float) source.height / geometry.textureHeight;
        // The scale is clamped to 1 through 4. A ratio of 0.4 rounds to 0 and becomes 1; a ratio
        // of 2 gives a 128x128 output.
        int scale = Math.max(1, Math.min(4, java.lang.Math.round(Math.min(sx, sy))));
        var out = new SkinImage(64 * scale, 64 * scale);

        for (var part : slim ? SLIM : WIDE) {
            Cube cube = null;
            for (var bone : part.bones) {
                cube = geometry.cubes.get(bone);
                if (cube != null) break;
            }

            // Destination faces for the six flat parts of the box.
            var to = new Face[] {
                new Face(part.u, part.v + part.d, part.d, part.h), // right
                new Face(part.u + part.d, part.v + part.d, part.w, part.h), // front
                new Face(part.u + part.d + part.w, part.v + part.d, part.d, part.h), // left
                new Face(part.u + part.d + part.w + part.d, part.v + part.d, part.w, part.h), // back
                new Face(part.u + part.d, part.v, part.w, part.d), // top
                new Face(part.u + part.d + part.w, part.v, part.w, part.d) // bottom
            };

            for (int i = 0; i < 6; i++) {
                Face from = cube != null
                    ? cube.faces[i]
                    : part.overlay
                        ? null // keep the overlay transparent
                        : to[i]; // identical box layout: a straight copy
                if (from == null) continue;
                // The fallback copy reads in 64x64 units, not the geometry's texture units.
                float fromScaleX = cube != null ? sx : (float) source.width / 64;
                float fromScaleY = cube != null ? sy : (float) source.height / 64;
                blit(source, from, fromScaleX, fromScaleY, out, to[i], scale);
            }
        }
        return out;
    }

    /**
     * Copy (and, where the output face differs in size, resample) one
     * face, per pixel of the destination so scaling stays sharp.
     */
    private static void blit(SkinImage source, Face from, float fsx, float fsy,
                             SkinImage out, Face to, int scale) {
        // The destination size is in output pixels; for example, an 8-wide face at scale 2 is 16
        // pixels wide.
        int tw = java.lang.Math.round(to.w * scale), th = java.lang.Math.round(to.h * scale);
        if (tw <= 0 || th <= 0) return;
        float fx = from.u * fsx, fy = from.v * fsy;
        float fw = from.w * fsx, fh = from.h * fsy;
        // A negative width or height is kept and samples the face in reverse.
        if (fw == 0 || fh == 0) return;
        int ox = java.lang.Math.round(to.u * scale), oy = java.lang.Math.round(to.v * scale);
        for (int y = 0; y < th; y++) {
            // Sampling uses pixel centres. With th 16 and fh 8, each source row fills two output
            // rows.
            int py = (int) java.lang.Math.floor(fy + ((y + 0.5F) / th) * fh);
            // Samples that fall outside the source leave the output pixel as it was.
            if (py < 0 || py >= source.height) continue;
            for (int x = 0; x < tw; x++) {
                int px = (int) java.lang.Math.floor(fx + ((x + 0.5F) / tw) * fw);
                if (px < 0 || px >= source.width) continue;
                out.setPixelABGR(ox + x, oy + y, source.getPixelABGR(px, py));
            }
        }
    }
}
