package dev.talrorix.translate.pack.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-bone animation state: rotation, position, scale, and visibility.
 *
 * <p>Bones default to zero rotation and position and unit scale.
 */
public final class BonePose {
    /** bone to {rx, ry, rz, px, py, pz, sx, sy, sz} */
    final Map<String, float[]> bones = new HashMap<>();

    final Map<String, Boolean> visibility = new HashMap<>();

    /** Returns the live state for {@code name}, creating an identity entry on first touch. */
    float[] bone(String name) {
        // The order is rx, ry, rz, px, py, pz, sx, sy, sz. Zero rotation and position with unit
        // scale is the identity.
        return bones.computeIfAbsent(name, k -> new float[] {0, 0, 0, 0, 0, 0, 1, 1, 1});
    }

    /**
     * Adds {@code weight}-scaled rotation/position and multiplies in scale for one bone.
     *
     * @param override when true, the contribution replaces any previously accumulated state for this bone
     */
    void add(String bone, float[] rot, float[] pos, float[] scale, float weight, boolean override) {
        float[] v = bone(bone);
        if (override) {
            // Override resets only this bone's transform. Visibility is left as it is.
            v[0] = v[1] = v[2] = v[3] = v[4] = v[5] = 0;
            v[6] = v[7] = v[8] = 1f;
        }
        if (rot != null) {
            v[0] += rot[0] * weight;
            v[1] += rot[1] * weight;
            v[2] += rot[2] * weight;
        }
        if (pos != null) {
            v[3] += pos[0] * weight;
            v[4] += pos[1] * weight;
            v[5] += pos[2] * weight;
        }
        if (scale != null) {
            // Weight blends the scale toward 1 before multiplying. For example, scale 2 at weight
            // 0.5 multiplies by 1.5, and weight 0 leaves it unchanged.
            v[6] *= 1f + (scale[0] - 1f) * weight;
            v[7] *= 1f + (scale[1] - 1f) * weight;
            v[8] *= 1f + (scale[2] - 1f) * weight;
        }
    }

    /** True when the pose carries no bone or visibility state. */
    public boolean isEmpty() {
        return bones.isEmpty() && visibility.isEmpty();
    }

    /** Deep copy. */
    BonePose copy() {
        BonePose out = new BonePose();
        // Arrays are cloned, so editing the copy leaves this pose untouched.
        bones.forEach((k, v) -> out.bones.put(k, v.clone()));
        out.visibility.putAll(visibility);
        return out;
    }

    /** A copy of the pose with the {@code removed} bones' state dropped. */
    BonePose without(Set<String> removed) {
        BonePose out = copy();
        // Only transform state is dropped. Visibility entries for removed bones stay.
        if (!removed.isEmpty()) out.bones.keySet().removeAll(removed);
        return out;
    }

    void clear() {
        bones.clear();
        visibility.clear();
    }
}
