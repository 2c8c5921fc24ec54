// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.sound;

import java.util.*;

public final class FadeSoundData implements SoundData {
    private final float targetVolume;
    private final float duration;

    public FadeSoundData(float targetVolume, float duration) {
        this.targetVolume = targetVolume;
        this.duration = duration;
    }

    public float getTargetVolume() {
        return targetVolume;
    }

    public float getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FadeSoundData other)) return false;
        return targetVolume == other.targetVolume && duration == other.duration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetVolume, duration);
    }

    @Override
    public String toString() {
        return "FadeSoundData(" + "targetVolume=" + targetVolume + ", " + "duration=" + duration + ")";
    }
}
