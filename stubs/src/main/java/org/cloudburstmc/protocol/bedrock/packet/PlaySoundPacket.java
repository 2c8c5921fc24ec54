// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * This stub keeps Object's identity equality for the packet and for SoundAttachOptions, where the
 * library class compares fields, and it overrides neither handle nor getPacketType.
 */
public class PlaySoundPacket implements BedrockPacket {
    private String sound;
    private Vector3f position;
    private float volume;
    private float pitch;
    private Long serverSoundHandle;
    private int loopCount;
    private Float playbackPositionSeconds;
    private Float startDelaySeconds;
    private boolean bypassListenerRangeCheck;
    private SoundAttachOptions soundAttachOptions;

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public Long getServerSoundHandle() {
        return serverSoundHandle;
    }

    public void setServerSoundHandle(Long serverSoundHandle) {
        this.serverSoundHandle = serverSoundHandle;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public Float getPlaybackPositionSeconds() {
        return playbackPositionSeconds;
    }

    public void setPlaybackPositionSeconds(Float playbackPositionSeconds) {
        this.playbackPositionSeconds = playbackPositionSeconds;
    }

    public Float getStartDelaySeconds() {
        return startDelaySeconds;
    }

    public void setStartDelaySeconds(Float startDelaySeconds) {
        this.startDelaySeconds = startDelaySeconds;
    }

    public boolean isBypassListenerRangeCheck() {
        return bypassListenerRangeCheck;
    }

    public void setBypassListenerRangeCheck(boolean bypassListenerRangeCheck) {
        this.bypassListenerRangeCheck = bypassListenerRangeCheck;
    }

    public SoundAttachOptions getSoundAttachOptions() {
        return soundAttachOptions;
    }

    public void setSoundAttachOptions(SoundAttachOptions soundAttachOptions) {
        this.soundAttachOptions = soundAttachOptions;
    }

    public static class SoundAttachOptions {
        private long entityToAttachToRuntimeId;

        public long getEntityToAttachToRuntimeId() {
            return entityToAttachToRuntimeId;
        }

        public void setEntityToAttachToRuntimeId(long entityToAttachToRuntimeId) {
            this.entityToAttachToRuntimeId = entityToAttachToRuntimeId;
        }

        @Override
        public String toString() {
            return "SoundAttachOptions(entityToAttachToRuntimeId=" + entityToAttachToRuntimeId + ")";
        }
    }

    @Override
    public String toString() {
        return "PlaySoundPacket(sound=" + sound + ", position=" + position + ", volume=" + volume
                + ", pitch=" + pitch + ", serverSoundHandle=" + serverSoundHandle + ", loopCount=" + loopCount
                + ", playbackPositionSeconds=" + playbackPositionSeconds
                + ", startDelaySeconds=" + startDelaySeconds
                + ", bypassListenerRangeCheck=" + bypassListenerRangeCheck
                + ", soundAttachOptions=" + soundAttachOptions + ")";
    }
}
