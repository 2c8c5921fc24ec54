// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class ClientboundPlayAudioContentPacket implements BedrockPacket {
    private String sharedMetadata;
    private String playbackContent;
    private AudioContentPlaybackType playbackType;
    private PlaySoundPacket playSound;

    public String getSharedMetadata() {
        return sharedMetadata;
    }

    public void setSharedMetadata(String sharedMetadata) {
        this.sharedMetadata = sharedMetadata;
    }

    public String getPlaybackContent() {
        return playbackContent;
    }

    public void setPlaybackContent(String playbackContent) {
        this.playbackContent = playbackContent;
    }

    public AudioContentPlaybackType getPlaybackType() {
        return playbackType;
    }

    public void setPlaybackType(AudioContentPlaybackType playbackType) {
        this.playbackType = playbackType;
    }

    public PlaySoundPacket getPlaySound() {
        return playSound;
    }

    public void setPlaySound(PlaySoundPacket playSound) {
        this.playSound = playSound;
    }

    public enum AudioContentPlaybackType {
        SOUND("sound"),
        MUSIC("music");

        private final String name;

        AudioContentPlaybackType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Override
    public String toString() {
        return "ClientboundPlayAudioContentPacket(sharedMetadata=" + sharedMetadata
                + ", playbackContent=" + playbackContent + ", playbackType=" + playbackType
                + ", playSound=" + playSound + ")";
    }
}
