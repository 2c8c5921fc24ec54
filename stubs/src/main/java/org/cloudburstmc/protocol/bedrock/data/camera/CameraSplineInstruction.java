// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.camera;

import org.cloudburstmc.math.vector.Vector3f;
import java.util.*;

public class CameraSplineInstruction {
    private final float totalTime;
    private final CameraSplineType type;
    private final List<Vector3f> curve;
    private final List<SplineProgressOption> progressKeyFrames;
    private final List<SplineRotationOption> rotationOption;

    public CameraSplineInstruction(float totalTime, CameraSplineType type, List<Vector3f> curve, List<SplineProgressOption> progressKeyFrames, List<SplineRotationOption> rotationOption) {
        this.totalTime = totalTime;
        this.type = type;
        this.curve = curve;
        this.progressKeyFrames = progressKeyFrames;
        this.rotationOption = rotationOption;
    }

    public float getTotalTime() {
        return totalTime;
    }

    public CameraSplineType getType() {
        return type;
    }

    public List<Vector3f> getCurve() {
        return curve;
    }

    public List<SplineProgressOption> getProgressKeyFrames() {
        return progressKeyFrames;
    }

    public List<SplineRotationOption> getRotationOption() {
        return rotationOption;
    }

    public static final class SplineProgressOption {
        private final float value;
        private final float time;
        private final CameraEase ease;

        public SplineProgressOption(float value, float time, CameraEase ease) {
            this.value = value;
            this.time = time;
            this.ease = ease;
        }

        public float getValue() {
            return value;
        }

        public float getTime() {
            return time;
        }

        public CameraEase getEase() {
            return ease;
        }
    }

    public static final class SplineRotationOption {
        private final Vector3f keyFrameValues;
        private final float keyFrameTimes;
        private final CameraEase ease;

        public SplineRotationOption(Vector3f keyFrameValues, float keyFrameTimes, CameraEase ease) {
            this.keyFrameValues = keyFrameValues;
            this.keyFrameTimes = keyFrameTimes;
            this.ease = ease;
        }

        public Vector3f getKeyFrameValues() {
            return keyFrameValues;
        }

        public float getKeyFrameTimes() {
            return keyFrameTimes;
        }

        public CameraEase getEase() {
            return ease;
        }
    }
}
