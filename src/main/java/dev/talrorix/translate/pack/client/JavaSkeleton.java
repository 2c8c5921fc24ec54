package dev.talrorix.translate.pack.client;

import dev.talrorix.mixin.pack.ModelPartAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/** A Java model’s bones and their part-pose chain, for attaching to a Bedrock bone by name. */
final class JavaSkeleton {
    /** The part to parent to, plus a small offset for a bone that isn’t an arm’s own centre. */
    record Target(ModelPart part, float x, float y, float z) {}

    /** Item bones have no part of their own; they sit at this offset from their arm. */
    private static final Map<String, float[]> ITEM_BONES = Map.of(
        "rightitem", new float[] {-1, 7, 1},
        "leftitem", new float[] {1, 7, 1});

    /**
     * Picks the arm each item bone follows; the keys must match ITEM_BONES.
     */
    private static final Map<String, String> ITEM_ARMS = Map.of(
        "rightitem", "rightarm", "leftitem", "leftarm");

    /**
     * Weak keys let a skeleton go once its root part is unreachable. The synchronized wrapper
     * makes concurrent of() calls share one map, and computeIfAbsent builds each root at most
     * once.
     */
    private static final Map<ModelPart, JavaSkeleton> CACHE =
        Collections.synchronizedMap(new WeakHashMap<>());

    private final WeakReference<ModelPart> root;
    private final Map<String, ModelPart> byName = new HashMap<>();
    private final Map<String, ModelPart> byLooseName = new HashMap<>();
    private final Map<ModelPart, ModelPart> parents = new IdentityHashMap<>();

    private JavaSkeleton(final ModelPart root) {
        this.root = new WeakReference<>(root);
        collect(root, 0);
    }

    static JavaSkeleton of(final ModelPart root) {
        return CACHE.computeIfAbsent(root, JavaSkeleton::new);
    }

    private void collect(final ModelPart part, final int depth) {
        // Caps recursion at 64 levels, so a looping or very deep part tree cannot overflow the
        // stack. Parts below the cap are not indexed.
        if (depth > 64) {
            return;
        }
        for (final Map.Entry<String, ModelPart> child : ((ModelPartAccessor) part).talrorix$children().entrySet()) {
            final String name = child.getKey().toLowerCase(Locale.ROOT);
            // putIfAbsent means the first part found depth-first keeps a name that appears more
            // than once.
            this.byName.putIfAbsent(name, child.getValue());
            this.byLooseName.putIfAbsent(loose(name), child.getValue());
            // The identity map records each child's parent part below the root, which chain()
            // walks back towards the root.
            if (part != this.root.get()) {
                this.parents.put(child.getValue(), part);
            }
            collect(child.getValue(), depth + 1);
        }
    }

    /**
     * Drops underscores, so "right_arm" and "rightarm" match.
     */
    private static String loose(final String name) {
        return name.replace("_", "");
    }

    /** The part to parent to for [bedrockBone], or null when this model has no such bone. */
    @Nullable Target target(final String bedrockBone) {
        final String name = bedrockBone.toLowerCase(Locale.ROOT);
        final float[] offset = ITEM_BONES.get(name);
        if (offset != null) {
            final ModelPart arm = part(ITEM_ARMS.get(name));
            return arm == null ? null : new Target(arm, offset[0], offset[1], offset[2]);
        }
        final ModelPart part = part(name);
        return part == null ? null : new Target(part, 0, 0, 0);
    }

    private @Nullable ModelPart part(final String name) {
        // Lookup order is the mapped Java name, then the exact lower-cased name, then the name
        // without underscores.
        final String javaName = SkinModels.JAVA_NAMES.get(name);
        ModelPart part = javaName == null ? null : this.byName.get(javaName);
        if (part == null) {
            part = this.byName.get(name);
        }
        if (part == null) {
            part = this.byLooseName.get(loose(name));
        }
        return part;
    }

    boolean has(final String bedrockBone) {
        return target(bedrockBone) != null;
    }

    /** The chain to [part], animated — translate by x/16, rotate Z·Y·X, scale, root first. */
    Matrix4f current(final ModelPart part) {
        final Matrix4f out = new Matrix4f();
        for (final ModelPart p : chain(part)) {
            apply(out, p.x, p.y, p.z, p.xRot, p.yRot, p.zRot, p.xScale, p.yScale, p.zScale);
        }
        return out;
    }

    /** The same chain in the model’s initial pose. */
    Matrix4f rest(final ModelPart part) {
        final Matrix4f out = new Matrix4f();
        for (final ModelPart p : chain(part)) {
            final PartPose pose = p.getInitialPose();
            apply(out, pose.x(), pose.y(), pose.z(), pose.xRot(), pose.yRot(), pose.zRot(),
                pose.xScale(), pose.yScale(), pose.zScale());
        }
        return out;
    }

    /** How far the part has moved from rest, as a matrix to compose an authored bone with. */
    Matrix4f follow(final ModelPart part) {
        // Current times the inverse of rest, so a part still in its initial pose gives the
        // identity.
        return current(part).mul(rest(part).invert());
    }

    private List<ModelPart> chain(final ModelPart part) {
        final List<ModelPart> out = new ArrayList<>();
        ModelPart p = part;
        // Stops when the parents map has no entry or at 65 entries, which bounds the walk if
        // parents loop.
        while (p != null && out.size() <= 64) {
            out.add(p);
            p = this.parents.get(p);
        }
        // The root is added even when the walk didn't reach it, so its pose always applies first
        // after the reverse.
        final ModelPart rootPart = this.root.get();
        if (rootPart != null && out.getLast() != rootPart) {
            out.add(rootPart);
        }
        Collections.reverse(out);
        return out;
    }

    private static void apply(final Matrix4f matrix, final float x, final float y, final float z,
        final float xRot, final float yRot, final float zRot,
        final float xScale, final float yScale, final float zScale) {
        // Pose offsets are in sixteenths of a block, so 8 becomes 0.5.
        matrix.translate(x / 16, y / 16, z / 16);
        // Rotation and scale are skipped when they would leave the matrix unchanged.
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            matrix.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1 || yScale != 1 || zScale != 1) {
            matrix.scale(xScale, yScale, zScale);
        }
    }
}
