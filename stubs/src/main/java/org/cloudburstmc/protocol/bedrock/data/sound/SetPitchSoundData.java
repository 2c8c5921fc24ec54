// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.sound;

import java.util.*;

public final class SetPitchSoundData implements SoundData {
    private final float pitch;

    public SetPitchSoundData(float pitch) {
        this.pitch = pitch;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SetPitchSoundData other)) return false;
        return pitch == other.pitch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pitch);
    }

    @Override
    public String toString() {
        return "SetPitchSoundData(" + "pitch=" + pitch + ")";
    }
}
