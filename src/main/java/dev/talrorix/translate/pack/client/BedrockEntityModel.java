package dev.talrorix.translate.pack.client;

import dev.talrorix.translate.pack.model.Geometry;
import dev.talrorix.translate.pack.model.RenderController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** A Bedrock model: the baked tree plus per-frame animation application, material routing by
 *  bone pattern, and locator lookup. */
public final class BedrockEntityModel extends Model<BedrockEntityModel.Frame> {
    /** one frame's animated state: the pose, the visibility rules (empty shows every bone), and an
     *  optional set of the only bones to draw */
    public record Frame(BonePose pose, List<Map.Entry<String, Boolean>> visibility, @Nullable Set<String> drawOnly) {
        public Frame(BonePose pose, List<Map.Entry<String, Boolean>> visibility) {
            this(pose, visibility, null);
        }
    }

    private final BedrockSpace.Baked baked;
    private final Set<String> neverRender = new HashSet<>();
    /** each bone's "#cubeN" child parts, which follow the bone's draw skipping */
    private final Map<String, List<ModelPart>> rotatedCubes = new HashMap<>();

    public BedrockEntityModel(BedrockSpace.Baked baked) {
        super(baked.root(), RenderTypes::entityCutout);
        this.baked = baked;
        for (Geometry.Bone bone : baked.geometry().bones()) {
            if (bone.neverRender()) neverRender.add(bone.name().toLowerCase(Locale.ROOT));
        }
        for (Map.Entry<String, ModelPart> bone : baked.bones().entrySet()) {
            List<ModelPart> cubes = new ArrayList<>();
            // Collects "#cube0", "#cube1" and onward until the first missing index, so a gap ends
            // the list.
            for (int i = 0; bone.getValue().hasChild("#cube" + i); i++) cubes.add(bone.getValue().getChild("#cube" + i));
            if (!cubes.isEmpty()) rotatedCubes.put(bone.getKey(), List.copyOf(cubes));
        }
    }

    public BedrockSpace.Baked baked() {
        return baked;
    }

    @Override
    public void setupAnim(Frame frame) {
        // The parent resets every part to its initial pose. apply below adds onto that rest pose
        // and would otherwise accumulate across frames.
        super.setupAnim(frame);
        for (Map.Entry<String, ModelPart> bone : baked.bones().entrySet()) {
            ModelPart part = bone.getValue();
            String name = bone.getKey();
            if (!frame.visibility().isEmpty()) {
                boolean visible = true;
                // The last matching rule wins. A bone matching no rule stays visible.
                for (var rule : frame.visibility()) {
                    if (RenderController.matches(rule.getKey(), name)) visible = rule.getValue();
                }
                part.visible = visible;
            } else {
                part.visible = true;
            }
            // never_render bones and bones outside drawOnly skip drawing but still transform their children
            boolean skip = neverRender.contains(name) || frame.drawOnly() != null && !frame.drawOnly().contains(name);
            part.skipDraw = skip;
            for (ModelPart cube : rotatedCubes.getOrDefault(name, List.of())) cube.skipDraw = skip;
            float[] v = frame.pose().bones.get(name);
            // A bone with no pose entry keeps its rest pose.
            if (v == null) continue;
            apply(part, v);
        }
    }

    /** bones assigned to each material by the given patterns, the last matching pattern winning,
     *  bones matching no pattern keeping {@code fallback} */
    public Map<String, Set<String>> bonesByMaterial(List<Map.Entry<String, String>> patterns, String fallback) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (String bone : baked.bones().keySet()) {
            String material = fallback;
            for (var pattern : patterns) {
                if (RenderController.matches(pattern.getKey(), bone)) material = pattern.getValue();
            }
            // Each bone lands in exactly one set. A material appears only if some bone maps to it,
            // and insertion order is first-seen.
            out.computeIfAbsent(material, k -> new HashSet<>()).add(bone);
        }
        return out;
    }

    /** a named locator's model-space position under the given pose, or null. Composes the
     *  ancestor matrices root-to-bone from each bone's rest pose and its per-frame
     *  rotation/offset/scale. */
    public @Nullable Vector3f locator(String name, BonePose pose) {
        BedrockSpace.Locator locator = baked.locators().get(name.toLowerCase(Locale.ROOT));
        if (locator == null) return null;
        List<String> chain = new ArrayList<>();
        // The walk stops after 65 bones, so a cyclic parent map cannot loop forever.
        for (String parent = locator.bone(); parent != null && chain.size() <= BedrockSpace.MAX_BONE_DEPTH; parent = baked.parents().get(parent)) {
            chain.add(parent);
        }
        Matrix4f world = new Matrix4f();
        float degrees = (float) (Math.PI / 180.0);
        // descend root to bone, folding each ancestor's rest pose and per-frame pose
        for (int i = chain.size() - 1; i >= 0; i--) {
            PartPose base = baked.bones().get(chain.get(i)).getInitialPose();
            float[] v = pose.bones.get(chain.get(i));
            float x = base.x(), y = base.y(), z = base.z(),
                    rx = base.xRot(), ry = base.yRot(), rz = base.zRot(),
                    sx = base.xScale(), sy = base.yScale(), sz = base.zScale();
            if (v != null) {
                rx += v[0] * degrees; ry += v[1] * degrees; rz += v[2] * degrees;
                x += v[3]; y -= v[4]; z += v[5];
                sx *= v[6]; sy *= v[7]; sz *= v[8];
            }
            // Pixels are divided by 16 to get blocks, and rotation applies in ZYX order. The
            // result is scaled back to pixels. A locator at (8, 0, 0) under one unposed bone at
            // the origin stays at (8, 0, 0).
            world.translate(x / 16f, y / 16f, z / 16f).rotate(new Quaternionf().rotationZYX(rz, ry, rx)).scale(sx, sy, sz);
        }
        return world.transformPosition(new Vector3f(locator.x() / 16f, locator.y() / 16f, locator.z() / 16f)).mul(16f);
    }

    /**
     * v holds rotation in degrees at 0 to 2, position offset at 3 to 5, and scale multipliers at 6
     * to 8.
     */
    static void apply(ModelPart part, float[] v) {
        float degrees = (float) (Math.PI / 180.0);
        part.xRot += v[0] * degrees;
        part.yRot += v[1] * degrees;
        part.zRot += v[2] * degrees;
        part.x += v[3];
        // Subtracted because model-part y grows downward.
        part.y -= v[4];
        part.z += v[5];
        part.xScale *= v[6];
        part.yScale *= v[7];
        part.zScale *= v[8];
    }
}
