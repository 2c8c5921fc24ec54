// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v2259;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.codec.v2225.Bedrock_v2225;
import org.cloudburstmc.protocol.bedrock.codec.v2259.serializer.PlaySoundSerializer_v2259;
import org.cloudburstmc.protocol.bedrock.packet.PlaySoundPacket;

/** Protocol 2259 (1.26.70): protocol 2225 with the newer PlaySound layout. */
public class Bedrock_v2259 extends Bedrock_v2225 {
    public static final BedrockCodec CODEC = Bedrock_v2225.CODEC.toBuilder()
            .protocolVersion(2259)
            .minecraftVersion("1.26.70")
            .updateSerializer(PlaySoundPacket.class, PlaySoundSerializer_v2259.INSTANCE)
            .build();
}
