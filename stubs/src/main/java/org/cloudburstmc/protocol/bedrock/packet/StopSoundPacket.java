// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * No equals or hashCode here, so equal field values still give unequal packets in this stub,
 * unlike the CloudburstMC library, which compares packets by field.
 */
public class StopSoundPacket implements BedrockPacket {
    private String soundName;
    private boolean stoppingAllSound;
    private boolean stopMusicLegacy;

    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public boolean isStoppingAllSound() {
        return stoppingAllSound;
    }

    public void setStoppingAllSound(boolean stoppingAllSound) {
        this.stoppingAllSound = stoppingAllSound;
    }

    public boolean isStopMusicLegacy() {
        return stopMusicLegacy;
    }

    public void setStopMusicLegacy(boolean stopMusicLegacy) {
        this.stopMusicLegacy = stopMusicLegacy;
    }

    @Override
    public String toString() {
        return "StopSoundPacket(soundName=" + soundName + ", stoppingAllSound=" + stoppingAllSound
                + ", stopMusicLegacy=" + stopMusicLegacy + ")";
    }
}
