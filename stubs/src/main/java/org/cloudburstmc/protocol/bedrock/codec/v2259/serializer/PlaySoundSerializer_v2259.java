// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v2259.serializer;

import io.netty.buffer.ByteBuf;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.v2193.serializer.PlaySoundSerializer_v2193;
import org.cloudburstmc.protocol.bedrock.packet.PlaySoundPacket;

/** The v2193 layout, then optional attach options: the runtime id (long LE) of the entity the sound follows. */
public class PlaySoundSerializer_v2259 extends PlaySoundSerializer_v2193 {
    public static final PlaySoundSerializer_v2259 INSTANCE = new PlaySoundSerializer_v2259();

    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, PlaySoundPacket packet) {
        super.serialize(buffer, helper, packet);
        helper.writeOptionalNull(buffer, packet.getSoundAttachOptions(),
                (buf, options) -> buf.writeLongLE(options.getEntityToAttachToRuntimeId()));
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, PlaySoundPacket packet) {
        super.deserialize(buffer, helper, packet);
        packet.setSoundAttachOptions(helper.readOptional(buffer, null, (buf, h) -> {
            PlaySoundPacket.SoundAttachOptions options = new PlaySoundPacket.SoundAttachOptions();
            options.setEntityToAttachToRuntimeId(buf.readLongLE());
            return options;
        }));
    }
}
