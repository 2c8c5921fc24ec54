// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.camera;

import java.awt.Color;

public class CameraFadeInstruction {
    private final TimeData timeData;
    private final Color color;

    public CameraFadeInstruction(TimeData timeData, Color color) {
        this.timeData = timeData;
        this.color = color;
    }

    public TimeData getTimeData() {
        return timeData;
    }

    public Color getColor() {
        return color;
    }

    public static final class TimeData {
        private final float fadeInTime;
        private final float waitTime;
        private final float fadeOutTime;

        public TimeData(float fadeInTime, float waitTime, float fadeOutTime) {
            this.fadeInTime = fadeInTime;
            this.waitTime = waitTime;
            this.fadeOutTime = fadeOutTime;
        }

        public float getFadeInTime() {
            return fadeInTime;
        }

        public float getWaitTime() {
            return waitTime;
        }

        public float getFadeOutTime() {
            return fadeOutTime;
        }
    }
}
