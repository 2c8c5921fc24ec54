/*
 * Reads and writes the Bedrock command output packet, with the origin type and output type sent as
 * lowercase text names. Those names map to enum constants by their position in ORIGINS and TYPES.
 * Two shared instances differ only in message layout, and forProtocol picks one by protocol
 * number. serialize and deserialize handle the fixed fields and pass each message to writeMessage
 * or readMessage, which use either the inherited layout or the id, flag and parameters form.
 */
package dev.talrorix.translate.command;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.v2259.serializer.CommandOutputSerializer_v2259;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOriginData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOriginType;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOutputMessage;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOutputType;
import org.cloudburstmc.protocol.bedrock.packet.CommandOutputPacket;

/**
 * Command output serializer that writes the origin and output type as lowercase names.
 * Messages use the inherited rawtext-aware layout only from protocol 2259 on; older protocols
 * carry a message id, an internal flag and parameters.
 */
public final class CommandOutputSerializer extends CommandOutputSerializer_v2259 {
    /// Messages as id, internal flag and parameters, without rawtext.
    public static final CommandOutputSerializer V898 = new CommandOutputSerializer(false);
    /// Messages in the inherited v2259 layout.
    public static final CommandOutputSerializer V2259 = new CommandOutputSerializer(true);

    /// Wire names, indexed by CommandOriginType and CommandOutputType ordinal.
    final static List<String> ORIGINS = List.of("player", "commandblock", "minecartcommandblock", "devconsole", "test",
            "automationplayer", "clientautomation", "dedicatedserver", "entity", "virtual", "gameargument",
            "entityserver", "precompiled", "gamedirectorentityserver", "scripting", "executecontext");
    /**
     * Positions in ORIGINS and TYPES must match the enum ordinals exactly. Inserting or reordering
     * an entry in either an enum or a list shifts every name after it.
     */
    final static List<String> TYPES = List.of("none", "lastoutput", "silent", "alloutput", "dataset");

    /**
     * True selects the inherited message layout, false the id, internal flag and parameters
     * layout.
     */
    private final boolean rawMessages;

    private CommandOutputSerializer(boolean rawMessages) {
        this.rawMessages = rawMessages;
    }

    public static CommandOutputSerializer forProtocol(int protocol) {
        // Protocols from 2259 on get V2259; for example, 2258 gets V898.
        return protocol >= 2259 ? V2259 : V898;
    }

    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, CommandOutputPacket packet) {
        var origin = packet.getCommandOriginData();
        // A null origin type is written as "player".
        helper.writeString(buffer, origin.getOrigin() == null ? "player" : ORIGINS.get(origin.getOrigin().ordinal()));
        // The fields follow in the order deserialize reads them: origin name, UUID, request id,
        // little-endian player id, type, success count, messages and optional data.
        helper.writeUuid(buffer, origin.getUuid());
        helper.writeString(buffer, origin.getRequestId());
        buffer.writeLongLE(origin.getPlayerId());
        // A null output type is written as "none".
        helper.writeString(buffer, packet.getType() == null ? "none" : TYPES.get(packet.getType().ordinal()));
        buffer.writeIntLE(packet.getSuccessCount());
        helper.writeArray(buffer, packet.getMessages(), (buf, h, message) -> writeMessage(buf, h, message));
        helper.writeOptionalNull(buffer, packet.getData(), helper::writeString);
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, CommandOutputPacket packet) {
        // Names are lowercased before lookup, so "Player" and "PLAYER" both give index 0. An
        // unknown name gives -1 and a null origin type instead of an exception.
        int originKey = ORIGINS.indexOf(helper.readString(buffer).toLowerCase(Locale.ROOT));
        // Java evaluates arguments left to right, so the UUID, request id and player id are read
        // in wire order.
        packet.setCommandOriginData(new CommandOriginData(
                originKey < 0 ? null : CommandOriginType.values()[originKey],
                helper.readUuid(buffer), helper.readString(buffer), buffer.readLongLE()));

        int type = TYPES.indexOf(helper.readString(buffer).toLowerCase(Locale.ROOT));
        packet.setType(type < 0 ? null : CommandOutputType.values()[type]);
        // The count is read as an unsigned 32-bit value and cast to int, so a value above
        // Integer.MAX_VALUE wraps to a negative int.
        packet.setSuccessCount((int) buffer.readUnsignedIntLE());
        // Messages are added to the packet's existing list, and the cast selects the readArray
        // overload that takes a buffer and a codec helper.
        helper.readArray(buffer, packet.getMessages(),
                (BiFunction<ByteBuf, BedrockCodecHelper, CommandOutputMessage>) this::readMessage);
        // The data string is null when the optional is absent.
        packet.setData(helper.readOptional(buffer, null, (buf, codecHelper) -> codecHelper.readString(buf)));
    }

    @Override
    public CommandOutputMessage readMessage(ByteBuf buffer, BedrockCodecHelper helper) {
        if (rawMessages) {
            return super.readMessage(buffer, helper);
        }
        // The fields are read in the order writeMessage writes them: message id, internal flag,
        // then the parameter strings.
        var messageId = helper.readString(buffer);
        boolean internal = buffer.readBoolean();
        String[] parameters = helper.readArray(buffer, new String[0], (Function<ByteBuf, String>) helper::readString);
        return new CommandOutputMessage(internal, messageId, parameters, null);
    }

    @Override
    public void writeMessage(ByteBuf buffer, BedrockCodecHelper helper, CommandOutputMessage message) {
        if (rawMessages) {
            super.writeMessage(buffer, helper, message);
            return;
        }
        helper.writeString(buffer, message.getMessageId());
        buffer.writeBoolean(message.isInternal());
        // The write order mirrors readMessage, so this layout round-trips.
        helper.writeArray(buffer, message.getParameters(), (BiConsumer<ByteBuf, String>) helper::writeString);
    }
}
