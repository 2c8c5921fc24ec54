/*
 * Parses a fixed JSON text of head-turning animations once, when the class loads, into a map keyed
 * by animation id; get only reads that map and returns null for any id it lacks.
 */
package dev.talrorix.translate.pack.client;

import dev.talrorix.translate.pack.content.LenientJson;
import dev.talrorix.translate.pack.model.Animation;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The animations the client supplies itself.
 *
 * <p>{@code look_at_target} turns the head toward the target.
 */
final class BuiltinAnimations {
    /**
     * Each entry loops and drives only the head bone's rotation; the gliding variant pins X at
     * -45, and inverted negates the target X rotation.
     */
    private static final String JSON =
            """
{"animations":{
 "animation.common.look_at_target":{"loop":true,"bones":{"head":{"rotation":["query.target_x_rotation","query.target_y_rotation",0]}}},
 "animation.common.look_at_target.default":{"loop":true,"bones":{"head":{"rotation":["query.target_x_rotation","query.target_y_rotation",0]}}},
 "animation.common.look_at_target.gliding":{"loop":true,"bones":{"head":{"rotation":[-45,"query.target_y_rotation",0]}}},
 "animation.common.look_at_target.swimming":{"loop":true,"bones":{"head":{"rotation":["math.lerp(query.target_x_rotation, -45.0, variable.swim_amount ?? 0)","query.target_y_rotation",0]}}},
 "animation.common.look_at_target.inverted":{"loop":true,"bones":{"head":{"rotation":["-query.target_x_rotation","query.target_y_rotation",0]}}}
}}
""";

    /**
     * Filled only by the static block below; a repeated id would overwrite the earlier entry.
     */
    private static final Map<String, Animation> BUILTIN = new HashMap<>();

    static {
        // The text is encoded to UTF-8 bytes because LenientJson.parseObject takes bytes.
        for (Animation animation : Animation.parse(
                LenientJson.parseObject(JSON.getBytes(StandardCharsets.UTF_8)))) BUILTIN.put(animation.id(), animation);
    }

    private BuiltinAnimations() {}

    /** The built-in animation with {@code id}, or {@code null}. */
    static Animation get(String id) {
        return BUILTIN.get(id);
    }
}
