// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.sound;

import java.util.*;

public final class SetVolumeSoundData implements SoundData {
    private final float volume;

    public SetVolumeSoundData(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SetVolumeSoundData other)) return false;
        return volume == other.volume;
    }

    @Override
    public int hashCode() {
        return Objects.hash(volume);
    }

    @Override
    public String toString() {
        return "SetVolumeSoundData(" + "volume=" + volume + ")";
    }
}
