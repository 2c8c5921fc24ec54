// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.sound;

public enum SoundDataType {
    STOP, PAUSE, RESUME, SET_VOLUME, SET_PITCH, FADE, SEEK_TO;

    private static final SoundDataType[] VALUES = values();

    public static SoundDataType from(int id) {
        return VALUES[id];
    }
}
