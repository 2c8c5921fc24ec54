package dev.talrorix.translate.pack.client;

import dev.talrorix.translate.pack.model.Geometry;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.ModelPart.Cube;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * Converts Bedrock geometry coordinates and rotations into Java model parts.
 *
 * <p>Bedrock is Y-up about a model origin at {@code (0, 24, 0)}; a Java {@link PartPose} is
 * relative to its parent's pivot with Y pointing down. So every bone's pivot is re-expressed in
 * its parent's frame, and every cube is offset from its bone's pivot.
 */
public final class BedrockSpace {
    /** Name prefix of the sub-parts created for individually rotated cubes. */
    public static final String CUBE_PART_PREFIX = "#cube";
    /**
     * Maximum bone nesting depth; children below this depth are not baked, while the bone's own
     * cubes still are.
     */
    public static final int MAX_BONE_DEPTH = 64;
    /**
     * Degrees to radians as a float, so 90 * DEG is about 1.5708.
     */
    private static final float DEG = 0.017453292F;

    /**
     * A baked tree. Bones are looked up by Bedrock bone name, case-insensitively.
     */
    public record Baked(
        Geometry geometry,
        ModelPart root,
        Map<String, ModelPart> bones,
        List<String> boneOrder,
        /** Parent of every baked bone that hangs under another baked bone; absent means it hangs off root. */
        Map<String, String> parents,
        /** Locators by lower-case name, as offsets from their bone's pivot (x, -y, z). */
        Map<String, Locator> locators) {
        public ModelPart bone(String name) {
            // Keys are lower-cased Bedrock bone names, not the renamed Java part names.
            return bones.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Offsets are already relative to the bone pivot, with Y flipped.
     */
    public record Locator(String bone, float x, float y, float z) {}

    private BedrockSpace() {}

    /**
     * A Bedrock bone pose as a Java part pose. {@code parent == null} is a root.
     */
    public static PartPose bonePose(Geometry.Bone bone, Geometry.Bone parent) {
        var pivot = bone.pivot();
        var rotation = bone.rotation();
        if (parent == null) {
            // A root is placed against the model origin at Y 24. Example: pivot (0, 12, 0) becomes
            // offset (0, 12, 0), and pivot Y 24 becomes 0.
            return PartPose.offsetAndRotation(
                pivot[0], 24F - pivot[1], pivot[2], rotation[0] * DEG, rotation[1] * DEG, rotation[2] * DEG);
        }
        var ppivot = parent.pivot();
        // Example: parent pivot (0, 24, 0) and child pivot (5, 22, 0) give offset (5, 2, 0),
        // because Y is negated.
        return PartPose.offsetAndRotation(
            pivot[0] - ppivot[0],
            -(pivot[1] - ppivot[1]),
            pivot[2] - ppivot[2],
            rotation[0] * DEG,
            rotation[1] * DEG,
            rotation[2] * DEG);
    }

    /**
     * A Bedrock rotation in degrees, converted to radians into {@code out}.
     */
    public static void rotationDelta(float[] bedrockEulerDegrees, Vector3f out) {
        out.set(
            bedrockEulerDegrees[0] * DEG,
            bedrockEulerDegrees[1] * DEG,
            bedrockEulerDegrees[2] * DEG);
    }

    /**
     * A Bedrock position delta in model pixels, with Y flipped, into {@code out}.
     */
    public static void positionDelta(float[] bedrockPixels, Vector3f out) {
        out.set(
            bedrockPixels[0],
            -bedrockPixels[1],
            bedrockPixels[2]);
    }

    public static Baked bake(Geometry geometry) {
        return bake(geometry, Map.of(), Map.of());
    }

    /**
     * Bakes one geometry into a part tree, placing each bone under its effective parent.
     *
     * <p>{@code parentOverrides} replaces a bone's own parent; {@code renames} maps bone names to
     * the Java part names. Parents that name no bone of the geometry, or the bone itself, make the
     * bone a root, and a bone is baked at most once along a branch.
     */
    public static Baked bake(Geometry geometry, Map<String, String> renames, Map<String, String> parentOverrides) {
        // Bone names are case-insensitive; the first bone of a name wins.
        var bones = new LinkedHashMap<String, Geometry.Bone>();
        // A later bone whose name differs only in case is dropped entirely, cubes included.
        for (var source : geometry.bones()) bones.putIfAbsent(source.name().toLowerCase(Locale.ROOT), source);

        var childrenByParent = new HashMap<String, List<Geometry.Bone>>();
        var roots = new ArrayList<Geometry.Bone>();
        for (var bone : bones.values()) {
            var key = bone.name().toLowerCase(Locale.ROOT);
            // containsKey is checked so that an override to null makes a bone a root even if it
            // declares a parent. Override values are compared as given, so they must be lower-case
            // to match.
            var parent = parentOverrides.containsKey(key)
                ? parentOverrides.get(key)
                : (bone.parent() == null ? null : bone.parent().toLowerCase(Locale.ROOT));
            // A blank parent means root; an unknown parent also falls back to root.
            if (parent != null && parent.isEmpty()) parent = null;
            // Self-parented bones become roots. Bones whose parent chain loops without reaching a
            // root are never reached below, so they are not baked.
            if (parent != null && bones.containsKey(parent) && !parent.equals(key)) {
                childrenByParent.computeIfAbsent(parent, name -> new ArrayList<>()).add(bone);
            } else {
                roots.add(bone);
            }
        }

        var baked = new LinkedHashMap<String, ModelPart>();
        var rawBones = new LinkedHashMap<String, ModelPart>();
        var visiting = new HashSet<String>();
        for (var root : roots) {
            // The root part is keyed by Java name, so a later root with the same Java name
            // replaces the earlier one here.
            rawBones.put(
                javaName(root, renames),
                bakeBone(root, null, childrenByParent, geometry, baked, visiting, renames, 1));
        }
        var raw = new ModelPart(List.of(), rawBones);
        // bakeBone records a bone only after its children, so this order lists children before
        // their parents.
        var order = new ArrayList<>(baked.keySet());
        var parents = new HashMap<String, String>();
        childrenByParent.forEach((parent, children) -> {
            for (var child : children) {
                var childKey = child.name().toLowerCase(Locale.ROOT);
                // Only edges where both ends were actually baked.
                if (baked.containsKey(childKey) && baked.containsKey(parent)) parents.putIfAbsent(childKey, parent);
            }
        });
        // Only baked bones contribute, in geometry order. The first locator of a lower-case name
        // wins.
        var locators = new LinkedHashMap<String, Locator>();
        for (var bone : bones.values()) {
            var key = bone.name().toLowerCase(Locale.ROOT);
            if (!baked.containsKey(key)) continue;
            var pivot = bone.pivot();
            for (var locator : bone.locators().entrySet())
                locators.putIfAbsent(
                    locator.getKey().toLowerCase(Locale.ROOT),
                    new Locator(
                        key,
                        locator.getValue()[0] - pivot[0],
                        -(locator.getValue()[1] - pivot[1]),
                        locator.getValue()[2] - pivot[2]));
        }
        return new Baked(geometry, raw, baked, order, Map.copyOf(parents), Map.copyOf(locators));
    }

    private static String javaName(Geometry.Bone bone, Map<String, String> renames) {
        var renamed = renames.get(bone.name().toLowerCase(Locale.ROOT));
        return renamed != null ? renamed : bone.name();
    }

    private static ModelPart bakeBone(
        Geometry.Bone bone,
        Geometry.Bone parent,
        Map<String, List<Geometry.Bone>> childrenByParent,
        Geometry geometry,
        Map<String, ModelPart> table,
        Set<String> visiting,
        Map<String, String> renames,
        int depth) {
        var key = bone.name().toLowerCase(Locale.ROOT);
        visiting.add(key);
        var cubes = new ArrayList<Cube>();
        // Rotated cubes become their own sub-parts, posed about the cube's pivot.
        var kids = new LinkedHashMap<String, ModelPart>();
        int rotated = 0;
        for (var bedrockCube : bone.cubes()) {
            // Inflate and mirror fall back to the bone's values when the cube leaves them unset.
            float inflate = bedrockCube.inflate() != null ? bedrockCube.inflate() : bone.inflate();
            boolean mirror = bedrockCube.mirror() != null ? bedrockCube.mirror() : bone.mirror();
            if (bedrockCube.rotation() != null) {
                // Without a pivot, the cube rotates about its centre. Example: origin (0, 0, 0)
                // and size (4, 2, 4) give (2, 1, 2).
                var centre = bedrockCube.pivot() != null ? bedrockCube.pivot() : center(bedrockCube);
                // The shape is placed relative to its own pivot, and the sub-part offset below
                // restores its place under the bone.
                var shape = cube(bedrockCube, centre, inflate, mirror, geometry);
                // Dropped cubes do not use up a #cube index.
                if (shape == null) continue;
                var sub = new ModelPart(List.of(shape), Map.of());
                var rotation = bedrockCube.rotation();
                var pivot = bone.pivot();
                var pose = PartPose.offsetAndRotation(
                    centre[0] - pivot[0],
                    -(centre[1] - pivot[1]),
                    centre[2] - pivot[2],
                    rotation[0] * DEG,
                    rotation[1] * DEG,
                    rotation[2] * DEG);
                // Setting both the initial and current pose makes the part draw posed before any
                // animation, and a reset returns to this pose.
                sub.setInitialPose(pose);
                sub.loadPose(pose);
                // Names run #cube0, #cube1, and so on per bone. A child bone with the same Java
                // name, put later, replaces the sub-part.
                kids.put(CUBE_PART_PREFIX + (rotated++), sub);
                continue;
            }
            var shape = cube(bedrockCube, bone.pivot(), inflate, mirror, geometry);
            if (shape != null) cubes.add(shape);
        }
        if (bone.polyMesh() != null) cubes.addAll(mesh(bone.polyMesh(), bone.pivot(), geometry));
        // Roots are depth 1, so at most MAX_BONE_DEPTH levels are baked.
        for (var child : depth < MAX_BONE_DEPTH
            ? childrenByParent.getOrDefault(key, List.of())
            : List.<Geometry.Bone>of()) {
            var childKey = child.name().toLowerCase(Locale.ROOT);
            if (visiting.contains(childKey)) continue; // a cycle: the cubes above still render
            kids.put(
                javaName(child, renames),
                bakeBone(child, bone, childrenByParent, geometry, table, visiting, renames, depth + 1));
        }
        var part = new ModelPart(cubes, kids);
        var pose = bonePose(bone, parent);
        part.setInitialPose(pose);
        part.loadPose(pose);
        part.skipDraw = bone.neverRender();
        table.put(key, part);
        return part;
    }

    private static float[] center(Geometry.Cube bedrockCube) {
        var origin = bedrockCube.origin();
        var size = bedrockCube.size();
        return new float[] {
            origin[0] + size[0] / 2F, origin[1] + size[1] / 2F, origin[2] + size[2] / 2F
        };
    }

    /**
     * One Bedrock cube as a Java {@code Cube}, positioned relative to {@code pivot} with Y
     * flipped. Returns {@code null} for a per-face cube without any known face.
     */
    static Cube cube(Geometry.Cube bedrockCube, float[] pivot, float inflate, boolean mirror, Geometry geometry) {
        var origin = bedrockCube.origin();
        var size = bedrockCube.size();
        float x = origin[0] - pivot[0];
        // Java Y points down, so the cube's Java minimum is its Bedrock top. Example: pivot Y 24,
        // origin Y 0, size 8 gives 16.
        float y = pivot[1] - origin[1] - size[1]; // vanilla y == -(bedrock y)
        float z = origin[2] - pivot[2];
        // Clamped to 1 so a zero or negative texture size never divides UVs by zero.
        int texW = Math.max(1, geometry.textureWidth());
        int texH = Math.max(1, geometry.textureHeight());
        if (bedrockCube.faces() == null) {
            // Box UV is rounded to whole texels and defaults to (0, 0).
            var uv = bedrockCube.boxUv() != null ? bedrockCube.boxUv() : new float[] {0F, 0F};
            return new Cube(
                Math.round(uv[0]), Math.round(uv[1]), x, y, z, size[0], size[1], size[2],
                inflate, inflate, inflate, mirror, texW, texH, EnumSet.allOf(Direction.class));
        }
        // Per-face UV: only the declared faces are built, each polygon rewritten with its own UV rectangle.
        var present = EnumSet.noneOf(Direction.class);
        for (var face : bedrockCube.faces().keySet()) {
            var direction = javaFace(face);
            if (direction != null) present.add(direction);
        }
        // Callers skip a null shape, so a cube with only unknown face names is not drawn.
        if (present.isEmpty()) return null;
        var shape = new Cube(0, 0, x, y, z, size[0], size[1], size[2], inflate, inflate, inflate,
            false, texW, texH, present);
        for (int i = 0; i < shape.polygons.length; i++) {
            var polygon = shape.polygons[i];
            // The direction comes from the polygon normal, so bedrockFace maps it back to the face
            // key.
            var direction = Direction.getApproximateNearest(
                polygon.normal().x(), polygon.normal().y(), polygon.normal().z());
            var face = bedrockCube.faces().get(bedrockFace(direction));
            if (face != null) shape.polygons[i] = facePolygon(polygon, direction, face, texW, texH);
        }
        return shape;
    }

    /** Bedrock's six face names, case-insensitively, to Java directions; up and down swap because of the Y flip. */
    public static Direction javaFace(String bedrockFace) {
        return switch (bedrockFace.toLowerCase(Locale.ROOT)) {
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east" -> Direction.EAST;
            case "west" -> Direction.WEST;
            case "up" -> Direction.DOWN; // after the Y flip
            case "down" -> Direction.UP;
            default -> null;
        };
    }

    /**
     * This is the inverse of javaFace, with up and down swapped the same way.
     */
    static String bedrockFace(Direction horizontal) {
        return switch (horizontal) {
            case NORTH -> "north";
            case SOUTH -> "south";
            case EAST -> "east";
            case WEST -> "west";
            case DOWN -> "up";
            case UP -> "down";
        };
    }

    /**
     * Rebuilds one box polygon with the face's UV rectangle (reversed for up and down), then
     * rotates its UVs by the face's rotation in 90-degree steps.
     */
    static ModelPart.Polygon facePolygon(
        ModelPart.Polygon box, Direction direction, Geometry.Face face, int texW, int texH) {
        float u0;
        float v0;
        float u1;
        float v1;
        // Both U and V are reversed. Example: u 8 and width 4 give u0 12 and u1 8.
        if (direction == Direction.UP || direction == Direction.DOWN) {
            u0 = face.u() + face.width();
            v0 = face.v() + face.height();
            u1 = face.u();
            v1 = face.v();
        } else {
            u0 = face.u();
            v0 = face.v();
            u1 = face.u() + face.width();
            v1 = face.v() + face.height();
        }
        // The vertex array is cloned so the box polygon passed in keeps its own vertices.
        var vertices = box.vertices().clone();
        var polygon = new ModelPart.Polygon(vertices, u0, v0, u1, v1, texW, texH, false, direction);
        // Turns truncate toward a whole quarter. Example: 90 gives 1, 135 gives 1, 360 gives 0,
        // 450 gives 1.
        int rotation = (face.rotation() / 90) % 4;
        if (rotation == 0) return polygon;
        var scene = polygon.vertices();
        var uvs = new float[scene.length][];
        for (int i = 0; i < scene.length; i++) uvs[i] = new float[] {scene[i].u(), scene[i].v()};
        var rotated = new ModelPart.Vertex[scene.length];
        for (int i = 0; i < scene.length; i++) {
            // Each vertex takes the UV of the vertex `rotation` places ahead, which turns the
            // texture on the face.
            var source = uvs[(i + rotation) % scene.length];
            rotated[i] = scene[i].remap(source[0], source[1]);
        }
        return new ModelPart.Polygon(rotated, polygon.normal());
    }

    /**
     * A polygon mesh as cubes: each polygon becomes a quad (triangles repeat their last corner),
     * polygons with an invalid position index are dropped, and the quads are packed six per
     * cube, the last cube padded with zero-area polygons.
     */
    static List<Cube> mesh(Geometry.PolyMesh mesh, float[] pivot, Geometry geometry) {
        var polygons = new ArrayList<ModelPart.Polygon>();
        float texW = Math.max(1, geometry.textureWidth());
        float texH = Math.max(1, geometry.textureHeight());
        for (var poly : mesh.polys()) {
            var v = new ModelPart.Vertex[4];
            var normal = new Vector3f();
            boolean ok = true;
            for (int corner = 0; corner < 4; corner++) {
                // For a three-index polygon, corner 3 reuses index 2.
                var index = poly[Math.min(corner, poly.length - 1)]; // triangles repeat a corner
                // Only the position index drops a polygon. A bad UV index falls back to (0, 0),
                // and a bad normal index is ignored.
                if (index[0] < 0 || index[0] >= mesh.positions().length) {
                    ok = false;
                    break;
                }
                var p = mesh.positions()[index[0]];
                var texel = index[2] >= 0 && index[2] < mesh.uvs().length
                    ? mesh.uvs()[index[2]] : new float[] {0F, 0F};
                // Normalized UVs are already 0–1; otherwise they are in texels.
                float u = mesh.normalizedUvs() ? texel[0] : texel[0] / texW;
                float vv = mesh.normalizedUvs() ? texel[1] : texel[1] / texH;
                // Relative to the bone pivot, with Y flipped; corners are stored in reverse order.
                v[3 - corner] = new ModelPart.Vertex(
                    p[0] - pivot[0], pivot[1] - p[1], p[2] - pivot[2], u, 1F - vv);
                if (index[1] >= 0 && index[1] < mesh.normals().length) {
                    var n = mesh.normals()[index[1]];
                    // Corner normals are summed with Y negated. A triangle's repeated corner
                    // counts twice.
                    normal.add(n[0], -n[1], n[2]);
                }
            }
            if (!ok) continue;
            // A near-zero sum gets a fixed default normal instead of normalizing to NaN.
            if (normal.lengthSquared() > 1.0e-6F) normal.normalize();
            else normal.set(0F, -1F, 0F);
            polygons.add(new ModelPart.Polygon(v, normal));
        }
        var cubes = new ArrayList<Cube>();
        // Example: 7 polygons give 2 cubes. The second holds 1 real polygon and 5 degenerate ones.
        for (int i = 0; i < polygons.size(); i += 6) {
            // A full cube has exactly six polygon slots. All six are overwritten, so this cube's
            // own size and UVs never show.
            var cube = new Cube(0, 0, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F,
                false, 1F, 1F, EnumSet.allOf(Direction.class));
            for (int k = 0; k < 6; k++) cube.polygons[k] = i + k < polygons.size()
                ? polygons.get(i + k) : degenerate();
            cubes.add(cube);
        }
        return cubes;
    }

    private static ModelPart.Polygon degenerate() {
        // All four corners coincide, so the polygon has zero area and draws nothing.
        var v = new ModelPart.Vertex(0F, 0F, 0F, 0F, 0F);
        return new ModelPart.Polygon(new ModelPart.Vertex[] {v, v, v, v}, new Vector3f(0F, -1F, 0F));
    }
}
