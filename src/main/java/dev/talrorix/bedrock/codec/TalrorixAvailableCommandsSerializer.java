/*
 * Extends the stock commands serializer so that chained sub-commands read and write without
 * failing on bad value indexes, and so that the chained sub-command parameter flag is recognised.
 * One shared instance uses the parameter type map taken from Bedrock_v975 through a private
 * subclass. A value's type is kept as a decimal string when read, and writing parses it back, so a
 * read followed by a write keeps the numbers.
 */
package dev.talrorix.bedrock.codec;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.v898.serializer.AvailableCommandsSerializer_v898;
import org.cloudburstmc.protocol.bedrock.codec.v975.Bedrock_v975;
import org.cloudburstmc.protocol.bedrock.data.command.ChainedSubCommandData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandEnumData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParam;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamOption;
import org.cloudburstmc.protocol.common.util.TypeMap;
import org.cloudburstmc.protocol.common.util.VarInts;

/**
 * {@link AvailableCommandsSerializer_v898} with tolerant chained subcommand value lookups and support
 * for the chained sub-command parameter flag.
 */
public final class TalrorixAvailableCommandsSerializer extends AvailableCommandsSerializer_v898 {

    /** Arg-type flag marking a chained sub-command parameter. */
    static final int ARG_FLAG_SUB_COMMAND = 0x08000000;

    public static final TalrorixAvailableCommandsSerializer INSTANCE =
        new TalrorixAvailableCommandsSerializer(CommandParams.map());

    private TalrorixAvailableCommandsSerializer(TypeMap<CommandParam> paramTypeMap) {
        super(paramTypeMap);
    }

    @Override
    protected ChainedSubCommandData readSubCommand(ByteBuf buffer, BedrockCodecHelper helper, List<String> values) {
        ChainedSubCommandData data = new ChainedSubCommandData(helper.readString(buffer));
        helper.readArray(buffer, data.getValues(), buf -> {
            int index = VarInts.readUnsignedInt(buf);
            int type = VarInts.readUnsignedInt(buf);
            // An index outside the shared values list gives an empty literal instead of an
            // exception; for example, index 9 with 3 values gives an empty literal.
            String literal = (index >= 0 && index < values.size()) ? values.get(index) : "";
            return new ChainedSubCommandData.Value(literal, Integer.toString(type));
        });
        return data;
    }

    @Override
    protected void writeSubCommand(ByteBuf buffer, BedrockCodecHelper helper, List<String> values, ChainedSubCommandData data) {
        helper.writeString(buffer, data.getName());
        helper.writeArray(buffer, data.getValues(), (buf, value) -> {
            // A literal that is not in values is written as index 0, because indexOf's -1 is
            // clamped.
            VarInts.writeUnsignedInt(buf, Math.max(0, values.indexOf(value.getFirst())));
            VarInts.writeUnsignedInt(buf, parseType(value.getSecond(), values));
        });
    }

    @Override
    protected CommandParamData readParameter(ByteBuf buffer, BedrockCodecHelper helper,
                                             List<CommandEnumData> enums, List<String> postfixes,
                                             Set<Consumer<List<CommandEnumData>>> softEnumParameters) {
        CommandParamData param = new CommandParamData();
        param.setName(helper.readString(buffer));

        // The flag bits are tested in this fixed order and the first set one decides, so a symbol
        // with several flags takes the earliest branch; the remaining masked bits index the list
        // or the type map.
        int symbol = (int) buffer.readUnsignedIntLE();
        if ((symbol & 0x4000000) != 0) {
            int index = symbol & 0xfbefffff;
            // Soft enums are not known yet, so the lookup is deferred: the index is resolved only
            // when this consumer is later called with the soft-enum list.
            softEnumParameters.add(softEnums -> param.setEnumData(softEnums.get(index)));
        } else if ((symbol & 0x1000000) != 0) {
            param.setPostfix(postfixes.get(symbol & 0xfeffffff));
        } else if ((symbol & 0x200000) != 0) {
            param.setEnumData(enums.get(symbol & ~0x300000));
        } else if ((symbol & ARG_FLAG_SUB_COMMAND) != 0) {
            // This check runs before the plain type flag, so a symbol carrying both becomes a
            // chained command parameter.
            param.setType(CommandParam.CHAINED_COMMAND);
        } else if ((symbol & 0x100000) != 0) {
            int typeId = symbol & ~0x100000;
            CommandParam type = paramTypeMap.getTypeUnsafe(typeId);
            // An unknown type id is an error, not a placeholder.
            if (type == null) {
                throw new IllegalStateException("Invalid parameter type: " + typeId + ", Symbol: " + symbol);
            }
            param.setType(type);
        } else {
            throw new IllegalStateException("No param type specified: " + param.getName());
        }

        param.setOptional(buffer.readBoolean());
        int optionBits = buffer.readUnsignedByte();
        // Each option is turned on by the bit at its ordinal; for example, ordinal 1 is set when
        // optionBits has the bit of value 2.
        for (CommandParamOption option : OPTIONS) {
            if ((optionBits & (1 << option.ordinal())) != 0) {
                param.getOptions().add(option);
            }
        }
        return param;
    }

    private static int parseType(String type, List<String> values) {
        try {
            // Numeric strings, as readSubCommand stores them, parse directly, so "5" gives 5. Any
            // other string uses its index in values, and an unknown name gives 0.
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return Math.max(0, values.indexOf(type));
        }
    }

    /** Exposes Bedrock_v975's (protected) field to the static initializer. */
    private static final class CommandParams extends Bedrock_v975 {
        /**
         * Reads the protected static field through the subclass; no instance is created.
         */
        static TypeMap<CommandParam> map() {
            return COMMAND_PARAMS;
        }
    }
}
