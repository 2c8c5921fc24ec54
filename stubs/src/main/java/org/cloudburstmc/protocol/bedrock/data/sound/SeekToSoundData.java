// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.sound;

import java.util.*;

public final class SeekToSoundData implements SoundData {
    private final float seconds;

    public SeekToSoundData(float seconds) {
        this.seconds = seconds;
    }

    public float getSeconds() {
        return seconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SeekToSoundData other)) return false;
        return seconds == other.seconds;
    }

    @Override
    public int hashCode() {
        return Objects.hash(seconds);
    }

    @Override
    public String toString() {
        return "SeekToSoundData(" + "seconds=" + seconds + ")";
    }
}
