/*
 * Reads and writes the audio content packet as three strings (shared metadata, playback content
 * and playback type name), followed by an embedded play-sound body encoded by the wrapped sound
 * serializer. forProtocol picks one of two shared instances, which differ only in that wrapped
 * serializer.
 */
package dev.talrorix.bedrock.codec;

import dev.talrorix.bedrock.BedrockVersion;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketSerializer;
import org.cloudburstmc.protocol.bedrock.codec.v2193.serializer.PlaySoundSerializer_v2193;
import org.cloudburstmc.protocol.bedrock.codec.v2259.serializer.PlaySoundSerializer_v2259;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundPlayAudioContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlaySoundPacket;

/** Protocols below 2259 wrap {@link PlaySoundSerializer_v2193}; 2259 and later wrap {@link PlaySoundSerializer_v2259}. */
public final class TalrorixPlayAudioContentSerializer
    implements BedrockPacketSerializer<ClientboundPlayAudioContentPacket> {

    public static final TalrorixPlayAudioContentSerializer V2225 = new TalrorixPlayAudioContentSerializer(PlaySoundSerializer_v2193.INSTANCE);
    public static final TalrorixPlayAudioContentSerializer V2259 = new TalrorixPlayAudioContentSerializer(PlaySoundSerializer_v2259.INSTANCE);

    private final BedrockPacketSerializer<PlaySoundPacket> sound;

    private TalrorixPlayAudioContentSerializer(BedrockPacketSerializer<PlaySoundPacket> sound) {
        this.sound = sound;
    }

    public static TalrorixPlayAudioContentSerializer forProtocol(int protocolVersion) {
        // Any protocol at or above NEXT_PROTOCOL gets V2259 and anything lower gets V2225, so any
        // protocol number yields a serializer.
        return protocolVersion >= BedrockVersion.NEXT_PROTOCOL ? V2259 : V2225;
    }

    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, ClientboundPlayAudioContentPacket packet) {
        helper.writeString(buffer, packet.getSharedMetadata());
        helper.writeString(buffer, packet.getPlaybackContent());
        ClientboundPlayAudioContentPacket.AudioContentPlaybackType type = packet.getPlaybackType();
        // Null fields fall back so the layout stays complete: a missing type is written as SOUND's
        // name, and a missing sound as an empty PlaySoundPacket.
        helper.writeString(buffer, type == null ? ClientboundPlayAudioContentPacket.AudioContentPlaybackType.SOUND.getName() : type.getName());
        this.sound.serialize(buffer, helper, packet.getPlaySound() == null ? new PlaySoundPacket() : packet.getPlaySound());
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, ClientboundPlayAudioContentPacket packet) {
        packet.setSharedMetadata(helper.readString(buffer));
        packet.setPlaybackContent(helper.readString(buffer));
        // A name that matches no type leaves the playback type null.
        packet.setPlaybackType(playbackType(helper.readString(buffer)));
        // The inner sound is always a new packet, which replaces whatever was set before.
        PlaySoundPacket inner = new PlaySoundPacket();
        this.sound.deserialize(buffer, helper, inner);
        packet.setPlaySound(inner);
    }

    static ClientboundPlayAudioContentPacket.AudioContentPlaybackType playbackType(String name) {
        // The input is lower-cased before the exact comparison with each type's name; the first
        // match wins, and no match returns null.
        String lower = name.toLowerCase(Locale.ROOT);
        for (ClientboundPlayAudioContentPacket.AudioContentPlaybackType type : ClientboundPlayAudioContentPacket.AudioContentPlaybackType.values()) {
            if (type.getName().equals(lower)) {
                return type;
            }
        }
        return null;
    }
}
