// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v2259.serializer;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Function;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketSerializer;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOriginData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOriginType;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOutputMessage;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOutputType;
import org.cloudburstmc.protocol.bedrock.packet.CommandOutputPacket;
import org.cloudburstmc.protocol.common.util.VarInts;

/**
 * Origin (type ordinal as var-int, UUID, request id, player id as long LE), output type (byte), success count
 * (int LE), messages, optional data. A message is its id, internal flag, parameters and optional rawtext JSON.
 */
public class CommandOutputSerializer_v2259 implements BedrockPacketSerializer<CommandOutputPacket> {
    public static final CommandOutputSerializer_v2259 INSTANCE = new CommandOutputSerializer_v2259();

    protected CommandOutputSerializer_v2259() {
    }

    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, CommandOutputPacket packet) {
        CommandOriginData origin = packet.getCommandOriginData();
        VarInts.writeUnsignedInt(buffer, origin.getOrigin() == null ? 0 : origin.getOrigin().ordinal());
        helper.writeUuid(buffer, origin.getUuid());
        helper.writeString(buffer, origin.getRequestId());
        buffer.writeLongLE(origin.getPlayerId());
        buffer.writeByte(packet.getType() == null ? 0 : packet.getType().ordinal());
        buffer.writeIntLE(packet.getSuccessCount());
        helper.writeArray(buffer, packet.getMessages(), this::writeMessage);
        helper.writeOptionalNull(buffer, packet.getData(), helper::writeString);
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, CommandOutputPacket packet) {
        CommandOriginType origin = CommandOriginType.values()[VarInts.readUnsignedInt(buffer)];
        packet.setCommandOriginData(new CommandOriginData(origin, helper.readUuid(buffer), helper.readString(buffer),
                buffer.readLongLE()));
        packet.setType(CommandOutputType.values()[buffer.readUnsignedByte()]);
        packet.setSuccessCount(buffer.readIntLE());
        helper.readArray(buffer, packet.getMessages(), this::readMessage);
        packet.setData(helper.readOptional(buffer, null, (buf, h) -> h.readString(buf)));
    }

    public CommandOutputMessage readMessage(ByteBuf buffer, BedrockCodecHelper helper) {
        String messageId = helper.readString(buffer);
        boolean internal = buffer.readBoolean();
        String[] parameters = helper.readArray(buffer, new String[0], (Function<ByteBuf, String>) helper::readString);
        String raw = helper.readOptional(buffer, null, (buf, h) -> h.readString(buf));
        return new CommandOutputMessage(internal, messageId, parameters, raw);
    }

    public void writeMessage(ByteBuf buffer, BedrockCodecHelper helper, CommandOutputMessage message) {
        helper.writeString(buffer, message.getMessageId());
        buffer.writeBoolean(message.isInternal());
        helper.writeArray(buffer, message.getParameters(), (BiConsumer<ByteBuf, String>) helper::writeString);
        helper.writeOptionalNull(buffer, message.getRawMessage(), helper::writeString);
    }
}
