package dev.talrorix.translate.pack.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.math.Quadrant;

import dev.talrorix.translate.pack.model.Geometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Converts a Bedrock geometry into Java block-model elements, using Minecraft's {@link FaceInfo} to map each face's
 * corners.
 *
 * <p>Poly-mesh bones are not rendered; they are counted as skipped.
 */
public final class BlockGeometry {
    /** Java block models only accept element geometry inside [-16, 32]. */
    private static final float MIN_EXTENT = -16f;

    private static final float MAX_EXTENT = 32f;

    /** Tolerance when asking whether a face's four corners lie on a UV rectangle. */
    private static final float EPSILON = 1e-3f;

    /** Rotates 180 degrees about Z, negating X and Y together. */
    private static final Matrix4f FLIP = new Matrix4f().scale(-1f, -1f, 1f);

    /** Resolves a Bedrock face name and material to a Java texture, or {@code null} to omit the face. */
    @FunctionalInterface
    public interface Textures {
        /** Java texture for {@code bedrockFace} ("up", "north", …) under {@code materialInstance}. */
        @Nullable
        Texture texture(String bedrockFace, @Nullable String materialInstance);
    }

    /**
     * A resolved Java texture for one face.
     *
     * @param key Java block-model texture key
     * @param doubleSided whether a flat element also gets a back face
     */
    public record Texture(String key, boolean doubleSided) {}

    /** A converted geometry's elements plus how many parts could not be represented. */
    public record Converted(JsonArray elements, int skipped) {}

    private BlockGeometry() {}

    /**
     * Converts the geometry's cubes whose bone is not in {@code hidden}.
     *
     * <p>A hidden bone hides its descendants.
     *
     * <p>Poly-mesh bones are counted as skipped, not rendered.
     */
    public static Converted convert(Geometry geometry, Set<String> hidden, Textures textures) {
        BedrockSpace.Baked baked = BedrockSpace.bake(geometry);
        JsonArray elements = new JsonArray();
        int skipped = 0;
        // A zero or negative declared texture size becomes 1.
        int texW = Math.max(1, geometry.textureWidth());
        int texH = Math.max(1, geometry.textureHeight());

        for (Geometry.Bone bone : geometry.bones()) {
            // Bones are matched by lowercase name, so the baked rig, the parent map and the hidden
            // set must all use lowercase keys.
            String key = bone.name().toLowerCase(Locale.ROOT);
            if (!baked.bones().containsKey(key)) continue;
            if (hiddenWithParents(key, hidden, baked.parents())) continue;
            if (bone.neverRender()) continue;

            // Only the poly mesh is counted as skipped. The bone's cubes are still converted
            // below.
            if (bone.polyMesh() != null) skipped++;

            Matrix4f bonePose = pose(baked, key);
            for (Geometry.Cube cube : bone.cubes()) {
                // A cube's own inflate and mirror win over the bone's.
                float inflate = cube.inflate() != null ? cube.inflate() : bone.inflate();
                boolean mirror = cube.mirror() != null ? cube.mirror() : bone.mirror();
                Matrix4f pose = new Matrix4f(bonePose);
                float[] pivot = bone.pivot();
                if (cube.rotation() != null) {
                    // Without an explicit pivot, a rotated cube turns about its own box centre.
                    float[] cubePivot = cube.pivot() != null ? cube.pivot() : centre(cube);
                    float[] r = cube.rotation();
                    // The offset is in pixels over 16, with Y negated. For example, cube pivot (8,
                    // 4, 0) under bone pivot (0, 0, 0) moves the pose by (0.5, -0.25, 0).
                    pose.translate(
                                    (cubePivot[0] - pivot[0]) / 16f,
                                    -(cubePivot[1] - pivot[1]) / 16f,
                                    (cubePivot[2] - pivot[2]) / 16f)
                            .rotate(new Quaternionf()
                                    .rotationZYX(r[2] * Mth.DEG_TO_RAD, r[1] * Mth.DEG_TO_RAD, r[0] * Mth.DEG_TO_RAD));
                    // The pose now sits at the cube pivot, so the cube is built relative to that
                    // pivot instead of the bone's.
                    pivot = cubePivot;
                }
                ModelPart.Cube built = BedrockSpace.cube(cube, pivot, inflate, mirror, geometry);
                // A cube that cannot be built is dropped without being counted as skipped.
                if (built == null) continue;
                JsonObject element = element(built, cube, pose, textures, texW, texH);
                if (element == null) {
                    skipped++;
                    continue;
                }
                // An element whose faces were all omitted is dropped and not counted.
                if (element.has("faces")) elements.add(element);
            }
        }
        return new Converted(elements, skipped);
    }

    /**
     * True when the bone, or anything above it, is hidden.
     *
     * <p>Walks the rig rather than trusting prefixes: {@code cape_a1} hangs from {@code cape} and stops when
     * {@code cape} does.
     */
    private static boolean hiddenWithParents(String bone, Set<String> hidden, Map<String, String> parents) {
        // The seen set stops a cyclic parent map from looping forever.
        Set<String> seen = new HashSet<>();
        for (String cur = bone; cur != null && seen.add(cur); cur = parents.get(cur))
            if (hidden.contains(cur)) return true;
        return false;
    }

    /** Model-space transform accumulated from the root down to {@code bone}, including the bone itself. */
    private static Matrix4f pose(BedrockSpace.Baked baked, String bone) {
        List<String> chain = new ArrayList<>();
        // The length cap stops a cyclic parent map from looping forever. The chain runs from the
        // bone up to the root and is applied root first.
        for (String cur = bone; cur != null && chain.size() <= BedrockSpace.MAX_BONE_DEPTH; cur = baked.parents().get(cur)) chain.add(cur);
        Matrix4f matrix = new Matrix4f();
        for (int i = chain.size() - 1; i >= 0; i--) {
            PartPose rest = baked.bones().get(chain.get(i)).getInitialPose();
            matrix.translate(rest.x() / 16f, rest.y() / 16f, rest.z() / 16f)
                    .rotate(new Quaternionf().rotationZYX(rest.zRot(), rest.yRot(), rest.xRot()));
        }
        return matrix;
    }

    private static float[] centre(Geometry.Cube cube) {
        float[] o = cube.origin(), s = cube.size();
        return new float[] {o[0] + s[0] / 2f, o[1] + s[1] / 2f, o[2] + s[2] / 2f};
    }

    /**
     * Builds a single element, or {@code null} if the cube has no vertices or its corners leave the representable
     * range.
     *
     * <p>Elements are axis-aligned boxes, so a rotated cube becomes one element carrying a rotation about its
     * transformed centre.
     */
    static @Nullable JsonObject element(
            ModelPart.Cube cube, Geometry.Cube source, Matrix4f pose, Textures textures, int texW, int texH) {
        // FLIP on both sides re-expresses the pose in the flipped frame. Scaling by 16 and 1/16
        // keeps pixel units. With an identity pose, a flipped point p ends at p + (8, 24, 8).
        Matrix4f toBlock = new Matrix4f()
                .translate(8f, 24f, 8f)
                .scale(16f)
                .mul(FLIP)
                .mul(pose)
                .scale(1f / 16f)
                .mul(FLIP);

        Matrix3f rotation = toBlock.get3x3(new Matrix3f());
        Vector3f translation = toBlock.getTranslation(new Vector3f());

        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for (ModelPart.Polygon polygon : cube.polygons)
            for (ModelPart.Vertex vertex : polygon.vertices()) {
                Vector3f at = flip(new Vector3f(vertex.x(), vertex.y(), vertex.z()));
                min.min(at);
                max.max(at);
            }
        // With no vertices, min stays infinite.
        if (!Float.isFinite(min.x)) return null;

        boolean rotated = !identity(rotation);

        // The box keeps its shape and moves so that its centre lands where the transform puts it.
        Vector3f fitted = new Vector3f(min).add(max).mul(0.5f);
        Vector3f origin = rotation.transform(new Vector3f(fitted)).add(translation);
        // Example with identity rotation: fitted (0, 4, 0) plus translation (8, 24, 8) gives
        // origin (8, 28, 8) and shift (8, 24, 8).
        Vector3f shift = new Vector3f(origin).sub(fitted);
        Vector3f elementFrom = new Vector3f(min).add(shift);
        Vector3f elementTo = new Vector3f(max).add(shift);

        // Only the unrotated from/to are checked. Corners swung by the element rotation are not.
        if (!inRange(elementFrom) || !inRange(elementTo)) return null;

        JsonObject element = new JsonObject();
        element.add("from", vector(elementFrom));
        element.add("to", vector(elementTo));
        if (rotated) {
            // The element rotation pivots about the transformed centre.
            Vector3f angles = rotation.getEulerAnglesZYX(new Vector3f());
            JsonObject rotationJson = new JsonObject();
            rotationJson.add("origin", vector(origin));
            rotationJson.addProperty("x", round(angles.x * Mth.RAD_TO_DEG));
            rotationJson.addProperty("y", round(angles.y * Mth.RAD_TO_DEG));
            rotationJson.addProperty("z", round(angles.z * Mth.RAD_TO_DEG));
            element.add("rotation", rotationJson);
        }
        JsonObject faces = new JsonObject();
        for (ModelPart.Polygon polygon : cube.polygons) {
            // The Java face is named from the flipped normal. The Bedrock face is named from the
            // unflipped one, so up/down and east/west swap between the two, while north/south stay
            // the same.
            Vector3f normal = flip(new Vector3f(polygon.normal()));
            Direction direction = Direction.getApproximateNearest(normal.x, normal.y, normal.z);
            String bedrockFace = BedrockSpace.bedrockFace(Direction.getApproximateNearest(polygon.normal().x(), polygon.normal().y(), polygon.normal().z()));
            Geometry.Face face = source.faces() == null ? null : source.faces().get(bedrockFace);
            Texture texture = textures.texture(bedrockFace, face == null ? null : face.materialInstance());
            // A null texture omits this face only. The element is kept.
            if (texture == null) continue;

            Map<Long, float[]> uvs = new LinkedHashMap<>();
            for (ModelPart.Vertex vertex : polygon.vertices()) {
                // Adding the shift puts vertices in the same space as elementFrom/elementTo, so
                // their keys match the box corners that face() looks up. UV is scaled by 16, so a
                // u of 0.25 becomes 4.
                Vector3f at = flip(new Vector3f(vertex.x(), vertex.y(), vertex.z())).add(shift);
                // First wins.
                uvs.putIfAbsent(positionKey(at), new float[] {vertex.u() * 16f, vertex.v() * 16f});
            }

            JsonObject json = face(direction, elementFrom, elementTo, uvs, texture.key());
            // When several polygons share a direction, the first one that resolves wins.
            if (json != null && !faces.has(direction.getSerializedName())) {
                faces.add(direction.getSerializedName(), json);
            }

            // A flat double-sided element also gets the opposite face.
            if (texture.doubleSided() && flat(elementFrom, elementTo, direction)) {
                Direction back = direction.getOpposite();
                JsonObject backJson = face(back, elementFrom, elementTo, uvs, texture.key());
                if (backJson != null && !faces.has(back.getSerializedName())) {
                    faces.add(back.getSerializedName(), backJson);
                }
            }
        }
        if (!faces.isEmpty()) element.add("faces", faces);
        return element;
    }

    /**
     * A Java face, or {@code null} if its corners have no consistent rectangle in texture space.
     *
     * @param uvs Bedrock UV at each corner, pixels, keyed by {@link #positionKey}
     */
    static @Nullable JsonObject face(
            Direction direction, Vector3f from, Vector3f to, Map<Long, float[]> uvs, String texture) {
        // Each face corner resolves, via FaceInfo's index tables, to a corner of the element box.
        float[][] wanted = new float[4][];
        FaceInfo info = FaceInfo.fromFacing(direction);
        for (int i = 0; i < 4; i++) {
            Vector3f corner = info.getVertexInfo(i).select(from, to);
            wanted[i] = uvs.get(positionKey(corner));
            // A corner with no matching vertex drops the face, not the element.
            if (wanted[i] == null) return null;
        }
        // Quadrants are tried in order, and the first consistent one is used.
        for (Quadrant quadrant : Quadrant.values()) {
            float[] rect = rectangle(wanted, quadrant);
            if (rect == null) continue;
            // Java UV is (u0, v0, u1, v1); a turned texture is expressed as a face rotation.
            JsonObject json = new JsonObject();
            JsonArray uv = new JsonArray();
            for (float value : rect) uv.add(round(value));
            json.add("uv", uv);
            // shift counts quarter turns, so a shift of 1 writes a rotation of 90.
            if (quadrant != Quadrant.R0) json.addProperty("rotation", quadrant.shift * 90);
            json.addProperty("texture", texture);
            return json;
        }
        return null;
    }

    /** The UV rectangle the four corners form under {@code quadrant}, as {@code [u0, v0, u1, v1]}, or null. */
    private static float @Nullable [] rectangle(float[][] wanted, Quadrant quadrant) {
        Float minU = null, maxU = null, minV = null, maxV = null;
        for (int i = 0; i < 4; i++) {
            // After rotation, corners 0 and 1 share u0 and corners 2 and 3 share u1. Corners 0 and
            // 3 share v0 and corners 1 and 2 share v1. Every pair must agree within EPSILON.
            int k = quadrant.rotateVertexIndex(i);
            float u = wanted[i][0], v = wanted[i][1];
            if (k == 0 || k == 1) {
                if (minU != null && Math.abs(minU - u) > EPSILON) return null;
                minU = u;
            } else {
                if (maxU != null && Math.abs(maxU - u) > EPSILON) return null;
                maxU = u;
            }
            if (k == 0 || k == 3) {
                if (minV != null && Math.abs(minV - v) > EPSILON) return null;
                minV = v;
            } else {
                if (maxV != null && Math.abs(maxV - v) > EPSILON) return null;
                maxV = v;
            }
        }
        // Nothing orders the pair, so a mirrored texture keeps u0 greater than u1 (and likewise
        // for v).
        return new float[] {minU, minV, maxU, maxV};
    }

    /** Whether the element's extent along {@code direction}'s axis is zero, i.e. the element is a plane. */
    private static boolean flat(Vector3f from, Vector3f to, Direction direction) {
        return switch (direction.getAxis()) {
            case X -> Math.abs(to.x - from.x) < EPSILON;
            case Y -> Math.abs(to.y - from.y) < EPSILON;
            case Z -> Math.abs(to.z - from.z) < EPSILON;
        };
    }

    /** Negates X and Y in place. */
    private static Vector3f flip(Vector3f v) {
        return v.set(-v.x, -v.y, v.z);
    }

    private static boolean identity(Matrix3f m) {
        // Any non-identity 3x3, including a pure scale, counts as rotated.
        return Math.abs(m.m00 - 1f) < EPSILON
                && Math.abs(m.m11 - 1f) < EPSILON
                && Math.abs(m.m22 - 1f) < EPSILON
                && Math.abs(m.m01) < EPSILON
                && Math.abs(m.m02) < EPSILON
                && Math.abs(m.m10) < EPSILON
                && Math.abs(m.m12) < EPSILON
                && Math.abs(m.m20) < EPSILON
                && Math.abs(m.m21) < EPSILON;
    }

    private static boolean inRange(Vector3f v) {
        // The bounds are inclusive, so -16 and 32 themselves are accepted.
        return v.x >= MIN_EXTENT
                && v.y >= MIN_EXTENT
                && v.z >= MIN_EXTENT
                && v.x <= MAX_EXTENT
                && v.y <= MAX_EXTENT
                && v.z <= MAX_EXTENT;
    }

    private static long positionKey(Vector3f at) {
        // Positions snapped to a 1/64-unit grid, 21 bits per axis.
        long x = Math.round(at.x * 4f * 16f) & 0x1FFFFF;
        long y = Math.round(at.y * 4f * 16f) & 0x1FFFFF;
        long z = Math.round(at.z * 4f * 16f) & 0x1FFFFF;
        return (x << 42) | (y << 21) | z;
    }

    private static JsonArray vector(Vector3f v) {
        JsonArray array = new JsonArray();
        array.add(round(v.x));
        array.add(round(v.y));
        array.add(round(v.z));
        return array;
    }

    /** Thousandth precision, and no "-0" where a near-zero kept its sign. */
    private static float round(float value) {
        // For example, 1.23456 becomes 1.235. -0f compares equal to 0f, so both zeros come out as
        // positive zero.
        float rounded = java.lang.Math.round(value * 1000f) / 1000f;
        return rounded == -0f ? 0f : rounded;
    }
}
