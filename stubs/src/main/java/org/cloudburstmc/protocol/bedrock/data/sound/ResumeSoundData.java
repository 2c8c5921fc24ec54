// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.sound;

public final class ResumeSoundData implements SoundData {
    @Override
    public String toString() {
        return "ResumeSoundData()";
    }
}
