/*
 * Replaces the stock reader for the sound update packet with one that reads the server sound
 * handle, checks that the var-int type and the following byte agree, then builds the matching
 * sound data variant. stockReaderSwapsFade tells whether a protocol's codec still uses the stock
 * reader for the packet, by comparing its registered serializer's exact class.
 */
package dev.talrorix.translate.sound;

import dev.talrorix.bedrock.codec.Codecs;

import io.netty.buffer.ByteBuf;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketDefinition;
import org.cloudburstmc.protocol.bedrock.codec.v2225.serializer.ClientboundUpdateSoundDataSerializer_v2225;
import org.cloudburstmc.protocol.bedrock.data.sound.FadeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.PauseSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.ResumeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SeekToSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SetPitchSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SetVolumeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SoundDataType;
import org.cloudburstmc.protocol.bedrock.data.sound.StopSoundData;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundUpdateSoundDataPacket;
import org.cloudburstmc.protocol.common.util.VarInts;

/**
 * Reads the sound update packet by its type: a var-int type repeated as a byte, then the data of
 * that variant, with a fade giving its duration before its target volume.
 */
public final class UpdateSoundDataSerializer extends ClientboundUpdateSoundDataSerializer_v2225 {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final UpdateSoundDataSerializer INSTANCE = new UpdateSoundDataSerializer();

    private UpdateSoundDataSerializer() {}

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper,
                            ClientboundUpdateSoundDataPacket packet) {
        // The handle comes first, as a little-endian long, before the type is read.
        packet.setServerSoundHandle(buffer.readLongLE());
        int type = VarInts.readUnsignedInt(buffer);
        // Both encodings of the type must agree, and the value must index SoundDataType, so that
        // from(type) receives only a valid ordinal; for example, a var-int 5 followed by a byte 4
        // is rejected.
        if (type != buffer.readUnsignedByte() || type < 0 || type >= SoundDataType.values().length) {
            throw new IllegalArgumentException("Bad sound data type " + type);
        }
        SoundData event;
        // Stop, pause and resume carry no payload; every other listed variant reads one or two
        // little-endian floats.
        switch (SoundDataType.from(type)) {
            case STOP -> event = new StopSoundData();
            case PAUSE -> event = new PauseSoundData();
            case RESUME -> event = new ResumeSoundData();
            case SET_VOLUME -> event = new SetVolumeSoundData(buffer.readFloatLE());
            case SET_PITCH -> event = new SetPitchSoundData(buffer.readFloatLE());
            case FADE -> {
                // The duration is read first and held in a local, so it can be passed second to
                // FadeSoundData after the target volume.
                float seconds = buffer.readFloatLE();
                event = new FadeSoundData(buffer.readFloatLE(), seconds);
            }
            case SEEK_TO -> event = new SeekToSoundData(buffer.readFloatLE());
            // Any type value without a case above is rejected.
            default -> throw new MatchException(null, null);
        }
        packet.setEvent(event);
    }

    /** Whether the codec for this protocol still uses the stock v2225 reader for this packet. */
    static boolean stockReaderSwapsFade(int protocol) {
        BedrockPacketDefinition<ClientboundUpdateSoundDataPacket> definition;
        try {
            // Codecs.forProtocol throws IllegalArgumentException for a protocol it has no codec
            // for.
            definition = Codecs.forProtocol(protocol).getPacketDefinition(ClientboundUpdateSoundDataPacket.class);
        } catch (IllegalArgumentException e) {
            return false; // no codec for this version at all
        }
        // An exact class match is required, so a codec that registered a subclass, this one
        // included, yields false.
        return definition != null
                && definition.getSerializer().getClass() == ClientboundUpdateSoundDataSerializer_v2225.class;
    }
}
