/*
 * Turns the "animations" block of a Bedrock animation JSON into clips and samples their bone
 * channels at a given time. parse reads each clip's loop mode, timing fields and bones. channel
 * turns each rotation, position or scale value into either a Constant or a Timeline of time-sorted
 * Keyframes, using vector and expr to build three Molang expressions per value. A one-element
 * array shared across a bone's channel calls records the latest keyframe time, which becomes the
 * clip length when animation_length is absent. At runtime a caller passes a Scope, a time and a
 * reusable 3-float array to Channel.sample.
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

import team.unnamed.mocha.runtime.Scope;

/**
 * A Bedrock animation clip: per-bone rotation, position and scale channels driven by Molang,
 * sampled at a clip time in seconds.
 */
public record Animation(
        String id,
        Loop loop,
        /** Explicit length in seconds, or the latest keyframe time across channels. */
        double length,
        /** The {@code anim_time_update} expression, or null when absent. */
        Molang.Expr animTimeUpdate,
        Molang.Expr blendWeight,
        double startDelay,
        boolean overridePrevious,
        Map<String, BoneChannels> bones) {

    /**
     * parse maps a loop value of "true" to LOOP and "hold_on_last_frame" to HOLD, both
     * case-insensitively; an absent value, false or any other text gives ONCE.
     */
    public enum Loop { ONCE, LOOP, HOLD }

    /** Each channel may be null when the bone does not animate it. */
    public record BoneChannels(Channel rotation, Channel position, Channel scale) {
    }

    /** Evaluates into the caller's 3-long output array. */
    public interface Channel {
        /**
         * Implementations overwrite indices 0 to 2 of out, so the array needs at least three
         * entries.
         */
        void sample(Scope scope, double time, float[] out);
    }

    /** A static (or Molang-driven) channel: one value for every time. */
    public record Constant(Molang.Expr x, Molang.Expr y, Molang.Expr z) implements Channel {
        @Override
        public void sample(Scope scope, double time, float[] out) {
            // Time is ignored, but each expression is evaluated against the scope on every call,
            // so Molang-driven values can still change between samples.
            out[0] = (float) x.number(scope);
            out[1] = (float) y.number(scope);
            out[2] = (float) z.number(scope);
        }
    }

    /**
     * Bedrock keyframes carry a pre value (entering the key) and a post value (leaving it);
     * between two keys the value is interpolated linearly from the first key's post to the second's
     * pre. When EITHER side is a catmullrom keyframe the segment is smoothed with a Catmull-Rom
     * spline through the four surrounding key values instead; a step keyframe holds its post value.
     */
    public record Keyframe(double time, Molang.Expr[] pre, Molang.Expr[] post, boolean smooth, boolean step) {
    }

    /**
     * frames must be non-empty and sorted by ascending time; channel guarantees both by returning
     * null for no frames and sorting before building.
     */
    public record Timeline(Keyframe[] frames) implements Channel {
        @Override
        public void sample(Scope scope, double time, float[] out) {
            Keyframe[] f = frames;
            // Times outside the keyed range clamp with no extrapolation: before or at the first
            // key gives its pre value, and at or after the last key gives its post value.
            if (time <= f[0].time) {
                eval(f[0].pre, scope, out);
                return;
            }
            Keyframe last = f[f.length - 1];
            if (time >= last.time) {
                eval(last.post, scope, out);
                return;
            }

            // Finds the last key at or before time. Because time is strictly inside the range, a
            // following key always exists. For keys at 0, 0.5 and 1 with time 0.7, i becomes 1, so
            // a is 0.5 and b is 1.
            int i = 0;
            while (i + 1 < f.length && f[i + 1].time <= time) {
                i++;
            }
            Keyframe a = f[i];
            Keyframe b = f[i + 1];
            // Only the left key's step flag matters here: it holds its post value until b's time
            // is reached.
            if (a.step) {
                eval(a.post, scope, out);
                return;
            }
            double span = b.time - a.time;
            // alpha is the fraction of the segment elapsed; for the keys at 0.5 and 1 with time
            // 0.7 it is 0.4.
            float alpha = span <= 0D ? 1F : (float) ((time - a.time) / span);
            float[] va = new float[3];
            float[] vb = new float[3];
            eval(a.post, scope, va);
            eval(b.pre, scope, vb);
            // With va 0, vb 10 and alpha 0.4, each axis comes out as 4.
            if (!a.smooth && !b.smooth) {
                // Both keys requested linear: plain lerp between the post and pre values.
                for (int k = 0; k < 3; k++) {
                    out[k] = va[k] + (vb[k] - va[k]) * alpha;
                }
                return;
            }

            // The spline needs four points: the previous key's post and the next-but-one key's
            // pre. At either end of the timeline the missing neighbour is replaced by a copy of
            // the segment endpoint.
            float[] before = new float[3];
            float[] after = new float[3];
            if (i > 0) {
                eval(f[i - 1].post, scope, before);
            } else {
                System.arraycopy(va, 0, before, 0, 3);
            }
            if (i + 2 < f.length) {
                eval(f[i + 2].pre, scope, after);
            } else {
                System.arraycopy(vb, 0, after, 0, 3);
            }
            for (int k = 0; k < 3; k++) {
                out[k] = catmullRom(alpha, before[k], va[k], vb[k], after[k]);
            }
        }

        /**
         * pre and post arrays always hold three expressions, because vector only returns
         * three-element arrays.
         */
        private static void eval(Molang.Expr[] v, Scope scope, float[] out) {
            out[0] = (float) v[0].number(scope);
            out[1] = (float) v[1].number(scope);
            out[2] = (float) v[2].number(scope);
        }
    }

    /** Uniform Catmull-Rom through {@code start → end} from neighbours {@code before}/{@code after}. */
    static float catmullRom(float t, float before, float start, float end, float after) {
        // The curve passes through start at t 0 and end at t 1. With before 0, start 0, end 10,
        // after 10 and t 0.5, the terms sum to 10 and halve to 5.
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5F * (2F * start
                + (-before + end) * t
                + (2F * before - 5F * start + 4F * end - after) * t2
                + (-before + 3F * start - 3F * end + after) * t3);
    }

    /**
     * A missing "animations" object gives an empty list, and non-object entries are skipped; clip
     * ids and bone names are lower-cased.
     */
    public static List<Animation> parse(JsonObject root) {
        List<Animation> out = new ArrayList<>();
        JsonObject animations = LenientJson.object(root, "animations");
        if (animations == null) {
            return out;
        }
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject a = entry.getValue().getAsJsonObject();

            JsonElement loopValue = LenientJson.get(a, "loop");
            Loop loop = Loop.ONCE;
            if (loopValue != null && loopValue.isJsonPrimitive()) {
                String raw = loopValue.getAsString().toLowerCase(Locale.ROOT);
                if (raw.equals("true")) {
                    loop = Loop.LOOP;
                } else if (raw.equals("hold_on_last_frame")) {
                    loop = Loop.HOLD;
                }
            }

            Map<String, BoneChannels> bones = new LinkedHashMap<>();
            double maxTime = 0D;
            JsonObject bonesJson = LenientJson.object(a, "bones");
            if (bonesJson != null) {
                for (Map.Entry<String, JsonElement> bone : bonesJson.entrySet()) {
                    if (!bone.getValue().isJsonObject()) {
                        continue;
                    }
                    JsonObject b = bone.getValue().getAsJsonObject();
                    // The single slot is shared by the three channel calls so each can raise it;
                    // maxTime then keeps the largest value over all bones.
                    double[] latest = {0D};
                    Channel r = channel(LenientJson.get(b, "rotation"), false, latest);
                    Channel p = channel(LenientJson.get(b, "position"), false, latest);
                    Channel s = channel(LenientJson.get(b, "scale"), true, latest);
                    maxTime = Math.max(maxTime, latest[0]);
                    // Bones with no usable channel are dropped. If two bone names differ only by
                    // case, the later one replaces the earlier one's channels but keeps its map
                    // position.
                    if (r == null && p == null && s == null) {
                        continue;
                    }
                    bones.put(bone.getKey().toLowerCase(Locale.ROOT), new BoneChannels(r, p, s));
                }
            }

            // When animation_length is absent, the length falls back to the latest kept keyframe
            // time, which is 0 for a clip with only constant channels.
            double length = LenientJson.number(a, "animation_length", (float) maxTime);
            JsonElement update = LenientJson.get(a, "anim_time_update");
            JsonElement weight = LenientJson.get(a, "blend_weight");
            // An absent anim_time_update or blend_weight stays null rather than being compiled.
            // start_delay defaults to 0 and override_previous_animation defaults to false.
            out.add(new Animation(
                    entry.getKey().toLowerCase(Locale.ROOT),
                    loop,
                    length,
                    update == null ? null : Molang.compile(LenientJson.asString(update, null)),
                    weight == null ? null : Molang.compile(LenientJson.asString(weight, "1")),
                    LenientJson.number(a, "start_delay", 0F),
                    LenientJson.bool(a, "override_previous_animation", false),
                    bones));
        }
        return out;
    }

    /** A channel is a constant vector or a keyframe map keyed by time. */
    private static Channel channel(JsonElement value, boolean scale, double[] latest) {
        // A missing or JSON-null value means the bone does not drive this channel.
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // In the object form each key is a time in seconds as text, for example " 0.5" parses to
        // 0.5 after trimming; keys that are not numbers are skipped.
        if (value.isJsonObject()) {
            List<Keyframe> frames = new ArrayList<>();
            for (Map.Entry<String, JsonElement> frame : value.getAsJsonObject().entrySet()) {
                double time;
                try {
                    time = Double.parseDouble(frame.getKey().trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                JsonElement v = frame.getValue();
                Molang.Expr[] pre;
                Molang.Expr[] post;
                boolean smooth = false;
                boolean step = false;
                // In an object keyframe, post falls back to pre and pre falls back to post, so
                // either side alone fills both. If neither is present, the frame is dropped below.
                // lerp_mode "catmullrom" sets smooth and "step" sets step, both
                // case-insensitively; any other value is linear.
                if (v.isJsonObject()) {
                    JsonElement preValue = LenientJson.get(v.getAsJsonObject(), "pre");
                    JsonElement postValue = LenientJson.get(v.getAsJsonObject(), "post");
                    String mode = LenientJson.string(v, "lerp_mode", "");
                    smooth = "catmullrom".equalsIgnoreCase(mode);
                    step = "step".equalsIgnoreCase(mode);
                    post = vector(postValue != null ? postValue : preValue, scale);
                    pre = preValue != null ? vector(preValue, scale) : post;
                } else {
                    // A bare array or primitive gives the same vector for entering and leaving the
                    // key.
                    pre = post = vector(v, scale);
                }
                if (pre == null || post == null) {
                    continue;
                }
                frames.add(new Keyframe(time, pre, post, smooth, step));
                // Only keys that were kept raise the shared latest time.
                latest[0] = Math.max(latest[0], time);
            }
            if (frames.isEmpty()) {
                return null;
            }
            // Timeline.sample depends on ascending order; the sort is stable, so keys with equal
            // times keep their JSON order.
            frames.sort((x, y) -> Double.compare(x.time(), y.time()));
            return new Timeline(frames.toArray(Keyframe[]::new));
        }
        // Any non-object value becomes a single vector for all times.
        Molang.Expr[] v = vector(value, scale);
        return v == null ? null : new Constant(v[0], v[1], v[2]);
    }

    /**
     * Arrays shorter than three repeat their last element, so [5] gives 5,5,5 and [1,2] gives
     * 1,2,2; extra elements are ignored and an empty array yields null. A primitive is used for
     * all three axes. Any other shape gives 1,1,1 for scale and null otherwise.
     */
    private static Molang.Expr[] vector(JsonElement value, boolean scale) {
        if (value == null) {
            return null;
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array.isEmpty()) {
                return null;
            }
            Molang.Expr[] out = new Molang.Expr[3];
            for (int i = 0; i < 3; i++) {
                out[i] = expr(array.get(Math.min(i, array.size() - 1)));
            }
            return out;
        }
        if (value.isJsonPrimitive()) {
            Molang.Expr e = expr(value);
            return new Molang.Expr[]{e, e, e};
        }
        return scale ? new Molang.Expr[]{Molang.ONE, Molang.ONE, Molang.ONE} : null;
    }

    /**
     * Non-primitive elements such as nested arrays become ZERO, numbers become constants, and
     * other primitives are compiled as Molang source text.
     */
    private static Molang.Expr expr(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return Molang.ZERO;
        }
        return value.getAsJsonPrimitive().isNumber()
                ? Molang.constant(value.getAsDouble())
                : Molang.compile(value.getAsString());
    }
}
