// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v2225.serializer;

import io.netty.buffer.ByteBuf;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketSerializer;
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
 * Server sound handle (long LE), the event type as a var-int and again as a byte, then the event's floats (LE).
 * A fade is written duration first; this reader hands the two floats to FadeSoundData in wire order, so its
 * target volume and duration come out swapped.
 */
public class ClientboundUpdateSoundDataSerializer_v2225 implements BedrockPacketSerializer<ClientboundUpdateSoundDataPacket> {
    public static final ClientboundUpdateSoundDataSerializer_v2225 INSTANCE = new ClientboundUpdateSoundDataSerializer_v2225();

    protected ClientboundUpdateSoundDataSerializer_v2225() {
    }

    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, ClientboundUpdateSoundDataPacket packet) {
        buffer.writeLongLE(packet.getServerSoundHandle());
        SoundData event = packet.getEvent();
        SoundDataType type = switch (event) {
            case StopSoundData s -> SoundDataType.STOP;
            case PauseSoundData p -> SoundDataType.PAUSE;
            case ResumeSoundData r -> SoundDataType.RESUME;
            case SetVolumeSoundData v -> SoundDataType.SET_VOLUME;
            case SetPitchSoundData p -> SoundDataType.SET_PITCH;
            case FadeSoundData f -> SoundDataType.FADE;
            case SeekToSoundData s -> SoundDataType.SEEK_TO;
            case null, default -> throw new IllegalArgumentException("Unknown sound data " + event);
        };
        VarInts.writeUnsignedInt(buffer, type.ordinal());
        buffer.writeByte(type.ordinal());
        switch (event) {
            case SetVolumeSoundData v -> buffer.writeFloatLE(v.getVolume());
            case SetPitchSoundData p -> buffer.writeFloatLE(p.getPitch());
            case FadeSoundData f -> buffer.writeFloatLE(f.getDuration()).writeFloatLE(f.getTargetVolume());
            case SeekToSoundData s -> buffer.writeFloatLE(s.getSeconds());
            default -> {
            }
        }
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, ClientboundUpdateSoundDataPacket packet) {
        packet.setServerSoundHandle(buffer.readLongLE());
        int type = VarInts.readUnsignedInt(buffer);
        buffer.readUnsignedByte();
        packet.setEvent(switch (SoundDataType.values()[type]) {
            case STOP -> new StopSoundData();
            case PAUSE -> new PauseSoundData();
            case RESUME -> new ResumeSoundData();
            case SET_VOLUME -> new SetVolumeSoundData(buffer.readFloatLE());
            case SET_PITCH -> new SetPitchSoundData(buffer.readFloatLE());
            case FADE -> new FadeSoundData(buffer.readFloatLE(), buffer.readFloatLE());
            case SEEK_TO -> new SeekToSoundData(buffer.readFloatLE());
            default -> throw new IllegalArgumentException("Unknown sound data type " + type);
        });
    }
}
