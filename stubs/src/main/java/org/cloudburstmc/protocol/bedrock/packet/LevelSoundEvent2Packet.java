// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.SoundEvent;

/**
 * No equals or hashCode is defined in this stub, so two sound packets with the same fields are
 * unequal, unlike the library class, which compares fields.
 */
public class LevelSoundEvent2Packet implements BedrockPacket {
    private SoundEvent sound;
    private Vector3f position;
    private int extraData;
    private String identifier;
    private boolean babySound;
    private boolean relativeVolumeDisabled;

    public SoundEvent getSound() {
        return sound;
    }

    public void setSound(SoundEvent sound) {
        this.sound = sound;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public int getExtraData() {
        return extraData;
    }

    public void setExtraData(int extraData) {
        this.extraData = extraData;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isBabySound() {
        return babySound;
    }

    public void setBabySound(boolean babySound) {
        this.babySound = babySound;
    }

    public boolean isRelativeVolumeDisabled() {
        return relativeVolumeDisabled;
    }

    public void setRelativeVolumeDisabled(boolean relativeVolumeDisabled) {
        this.relativeVolumeDisabled = relativeVolumeDisabled;
    }

    @Override
    public String toString() {
        return "LevelSoundEvent2Packet(sound=" + sound + ", position=" + position + ", extraData=" + extraData
                + ", identifier=" + identifier + ", babySound=" + babySound
                + ", relativeVolumeDisabled=" + relativeVolumeDisabled + ")";
    }
}
