/*
 * Parses one animation document with Animation.parse and samples its channels through the at
 * helper. It checks key sorting, pre and post values, step segments, clamping outside the key
 * range, one-element vectors spreading to all axes, scalar values, lower-cased ids and bone names,
 * loop mode, and length taken from the latest key.
 */
package dev.talrorix.translate.pack.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Keyframe rules of Bedrock animations: key order, pre/post jumps, step holds, clamping, short vectors, derived length. */
class AnimationTest {

    /**
     * sample writes into the caller's array, so each call gets a fresh three-element array; the
     * scope has nothing bound.
     */
    static float[] at(Animation.Channel channel, double time) {
        float[] out = new float[3];
        channel.sample(Molang.scope(), time, out);
        return out;
    }

    @Test
    void keyframesSampleAsBedrockDoes() {
        var animation = Animation.parse(JsonParser.parseString("""
                {"animations": {"Animation.Test.Jump": {"loop": "hold_on_last_frame", "bones": {
                  "Body": {
                    "position": {"2.0": [8], "0.0": [0, 0, 0], "1.0": {"pre": [4, 4, 4], "post": [10, 10, 10]}},
                    "rotation": {"0": {"post": [0, 30, 0], "lerp_mode": "step"}, "1": [0, 90, 0]},
                    "scale": "1.5"},
                  "Empty": {"rotation": {"not a time": [1, 2, 3]}}}}}}""").getAsJsonObject()).getFirst();

        // Both the id and the bone names are lower-cased: "Animation.Test.Jump" and "Body" are
        // looked up in lower case.
        assertEquals("animation.test.jump", animation.id());
        assertEquals(Animation.Loop.HOLD, animation.loop());
        assertEquals(2.0, animation.length(), 1e-6, "length from the latest key");
        assertNull(animation.bones().get("empty"), "a bone with no usable key is dropped");

        var body = animation.bones().get("body");
        // keys sorted by time; lerp runs into the "pre" value, then continues from "post"
        assertArrayEquals(new float[] {2, 2, 2}, at(body.position(), 0.5));
        assertArrayEquals(new float[] {9, 9, 9}, at(body.position(), 1.5));
        // before the first key and after the last the end values hold
        assertArrayEquals(new float[] {0, 0, 0}, at(body.position(), -1));
        assertArrayEquals(new float[] {8, 8, 8}, at(body.position(), 5), "[8] spreads to all axes");
        // a step key holds its post value for the whole segment
        assertArrayEquals(new float[] {0, 30, 0}, at(body.rotation(), 0.9));
        // The string "1.5" is a single scalar that applies to all three axes.
        assertArrayEquals(new float[] {1.5f, 1.5f, 1.5f}, at(body.scale(), 0.3));
    }
}
