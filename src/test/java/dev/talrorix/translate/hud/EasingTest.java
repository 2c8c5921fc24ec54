/*
 * Checks the Easing curves and how camera instructions carry easing. It covers name lookup with a
 * LINEAR fallback and sample values of IN_OUT_QUAD, with inputs clamped to the unit range. It also
 * checks that Cameras.translate drops an ease whose duration is not a positive finite number.
 */
package dev.talrorix.translate.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.talrorix.TestSession;

import org.cloudburstmc.protocol.bedrock.data.camera.CameraEase;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraSetInstruction;
import org.cloudburstmc.protocol.bedrock.packet.CameraInstructionPacket;
import org.junit.jupiter.api.Test;

class EasingTest {

    @Test
    void namesMapToCurvesAndUnknownOnesFallBackToLinear() {
        assertEquals(Easing.IN_OUT_QUAD, Easing.byName("in_out_quad"));
        // An unknown name and a null name both resolve to LINEAR rather than failing.
        assertEquals(Easing.LINEAR, Easing.byName("wobble"));
        assertEquals(Easing.LINEAR, Easing.byName(null));
        // Every protocol ease has a curve of its own name.
        for (CameraEase ease : CameraEase.values()) assertEquals(ease.name(), Easing.byName(ease.name()).name());

        // The expected values are 2t² below the midpoint (2·0.25² = 0.125) and its mirror 1 −
        // 2(1−t)² above it (1 − 2·0.25² = 0.875).
        assertEquals(0.125, Easing.IN_OUT_QUAD.apply(0.25), 1e-9);
        assertEquals(0.875, Easing.IN_OUT_QUAD.apply(0.75), 1e-9);
        // Inputs outside 0..1 are clamped first, so −3 gives the start value and 7 gives the end
        // value.
        assertEquals(0.0, Easing.IN_OUT_QUAD.apply(-3), 1e-9);
        assertEquals(1.0, Easing.OUT_BOUNCE.apply(7), 1e-9);
    }

    @Test
    void anEaseWithoutAPositiveFiniteTimeIsDropped() {
        TestSession t = new TestSession();
        for (float time : new float[] {0f, -1f, Float.NaN, Float.POSITIVE_INFINITY}) {
            CameraInstructionPacket packet = new CameraInstructionPacket();
            // The preset is null, which the assertions below expect to map to base OTHER.
            packet.setSetInstruction(new CameraSetInstruction(null,
                    new CameraSetInstruction.EaseData(CameraEase.IN_QUAD, time), null, null, null, null, null));
            CameraData.Set set = Cameras.translate(t.session, packet).set();
            assertNull(set.ease(), "time " + time);
            assertEquals(CameraData.Base.OTHER, set.preset().base());
        }
    }
}
