// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.sound;

public sealed interface SoundData permits StopSoundData, PauseSoundData, ResumeSoundData, SetVolumeSoundData, SetPitchSoundData,
        FadeSoundData, SeekToSoundData {
}
