// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v898.serializer;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketSerializer;
import org.cloudburstmc.protocol.bedrock.codec.v975.Bedrock_v975;
import org.cloudburstmc.protocol.bedrock.data.command.ChainedSubCommandData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandEnumConstraint;
import org.cloudburstmc.protocol.bedrock.data.command.CommandEnumData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOverloadData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParam;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamOption;
import org.cloudburstmc.protocol.bedrock.data.command.CommandPermission;
import org.cloudburstmc.protocol.bedrock.packet.AvailableCommandsPacket;
import org.cloudburstmc.protocol.common.util.TypeMap;
import org.cloudburstmc.protocol.common.util.VarInts;

/**
 * Enum values, sub-command values, postfixes, enums (name + value indices sized by the value count),
 * chained sub-commands, commands, soft enums, then enum constraints.
 * A parameter is its name, a symbol (int LE: 0x100000 | type id, 0x300000 | enum index,
 * 0x4100000 | soft enum index or 0x1000000 | postfix index), the optional flag and an option bit byte.
 */
public class AvailableCommandsSerializer_v898 implements BedrockPacketSerializer<AvailableCommandsPacket> {
    public static final AvailableCommandsSerializer_v898 INSTANCE = new AvailableCommandsSerializer_v898(Bedrock_v975.COMMAND_PARAMS);

    protected static final CommandParamOption[] OPTIONS = CommandParamOption.values();
    protected static final int ARG_FLAG_VALID = 0x100000;
    protected static final int ARG_FLAG_ENUM = 0x200000;
    protected static final int ARG_FLAG_POSTFIX = 0x1000000;
    protected static final int ARG_FLAG_SOFT_ENUM = 0x4000000;

    protected final TypeMap<CommandParam> paramTypeMap;

    protected AvailableCommandsSerializer_v898(TypeMap<CommandParam> paramTypeMap) {
        this.paramTypeMap = paramTypeMap;
    }

    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, AvailableCommandsPacket packet) {
        Map<String, CommandEnumData> enumsByName = new LinkedHashMap<>();
        Map<String, CommandEnumData> softByName = new LinkedHashMap<>();
        Set<String> enumValues = new LinkedHashSet<>();
        Set<String> subValues = new LinkedHashSet<>();
        Set<String> postfixes = new LinkedHashSet<>();
        List<ChainedSubCommandData> subcommands = new ArrayList<>();
        for (CommandData command : packet.getCommands()) {
            if (command.getAliases() != null) {
                enumsByName.putIfAbsent(command.getAliases().getName(), command.getAliases());
            }
            if (command.getSubcommands() != null) {
                for (ChainedSubCommandData sub : command.getSubcommands()) {
                    if (!subcommands.contains(sub)) {
                        subcommands.add(sub);
                        for (ChainedSubCommandData.Value value : sub.getValues()) {
                            subValues.add(value.getFirst());
                            subValues.add(value.getSecond());
                        }
                    }
                }
            }
            for (CommandOverloadData overload : overloads(command)) {
                for (CommandParamData param : params(overload)) {
                    CommandEnumData data = param.getEnumData();
                    if (param.getPostfix() != null) {
                        postfixes.add(param.getPostfix());
                    } else if (data != null) {
                        (data.isSoft() ? softByName : enumsByName).putIfAbsent(data.getName(), data);
                    }
                }
            }
        }
        for (CommandEnumData data : enumsByName.values()) {
            enumValues.addAll(data.getValues().keySet());
        }
        List<String> values = List.copyOf(enumValues);
        List<String> subValueList = List.copyOf(subValues);
        List<String> postfixList = List.copyOf(postfixes);
        List<CommandEnumData> enums = List.copyOf(enumsByName.values());
        List<CommandEnumData> softEnums = List.copyOf(softByName.values());

        helper.writeArray(buffer, values, helper::writeString);
        helper.writeArray(buffer, subValueList, helper::writeString);
        helper.writeArray(buffer, postfixList, helper::writeString);
        helper.writeArray(buffer, enums, (buf, data) -> {
            helper.writeString(buf, data.getName());
            VarInts.writeUnsignedInt(buf, data.getValues().size());
            for (String value : data.getValues().keySet()) {
                writeIndex(buf, values.indexOf(value), values.size());
            }
        });
        helper.writeArray(buffer, subcommands, (buf, data) -> writeSubCommand(buf, helper, subValueList, data));
        helper.writeArray(buffer, packet.getCommands(), (buf, command) -> {
            helper.writeString(buf, command.getName());
            helper.writeString(buf, command.getDescription());
            int flags = 0;
            if (command.getFlags() != null) {
                for (CommandData.Flag flag : command.getFlags()) {
                    flags |= 1 << flag.ordinal();
                }
            }
            buf.writeShortLE(flags);
            buf.writeByte(command.getPermission() == null ? 0 : command.getPermission().ordinal());
            buf.writeIntLE(command.getAliases() == null ? -1 : enums.indexOf(enumsByName.get(command.getAliases().getName())));
            List<ChainedSubCommandData> own = command.getSubcommands() == null ? List.of() : command.getSubcommands();
            helper.writeArray(buf, own, (b, sub) -> b.writeShortLE(subcommands.indexOf(sub)));
            helper.writeArray(buf, overloads(command), (b, overload) -> {
                b.writeBoolean(overload.isChaining());
                helper.writeArray(b, params(overload), (b2, param) -> writeParameter(b2, helper, param, enums, softEnums, postfixList));
            });
        });
        helper.writeArray(buffer, softEnums, (buf, data) -> {
            helper.writeString(buf, data.getName());
            helper.writeArray(buf, data.getValues().keySet(), helper::writeString);
        });
        List<int[]> constraints = new ArrayList<>();
        for (int e = 0; e < enums.size(); e++) {
            for (Map.Entry<String, Set<CommandEnumConstraint>> entry : enums.get(e).getValues().entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    constraints.add(new int[] {values.indexOf(entry.getKey()), e});
                }
            }
        }
        helper.writeArray(buffer, constraints, (buf, c) -> {
            buf.writeIntLE(c[0]);
            buf.writeIntLE(c[1]);
            helper.writeArray(buf, enums.get(c[1]).getValues().get(values.get(c[0])), (b, constraint) -> b.writeByte(constraint.ordinal()));
        });
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, AvailableCommandsPacket packet) {
        List<String> values = new ArrayList<>();
        List<String> subValues = new ArrayList<>();
        List<String> postfixes = new ArrayList<>();
        List<CommandEnumData> enums = new ArrayList<>();
        List<ChainedSubCommandData> subcommands = new ArrayList<>();
        List<CommandEnumData> softEnums = new ArrayList<>();
        Set<Consumer<List<CommandEnumData>>> softEnumParameters = new LinkedHashSet<>();

        helper.readArray(buffer, values, helper::readString);
        helper.readArray(buffer, subValues, helper::readString);
        helper.readArray(buffer, postfixes, helper::readString);
        helper.readArray(buffer, enums, buf -> {
            String name = helper.readString(buf);
            Map<String, Set<CommandEnumConstraint>> entries = new LinkedHashMap<>();
            for (int i = VarInts.readUnsignedInt(buf); i > 0; i--) {
                entries.put(values.get(readIndex(buf, values.size())), new LinkedHashSet<>());
            }
            return new CommandEnumData(name, entries, false);
        });
        helper.readArray(buffer, subcommands, buf -> readSubCommand(buf, helper, subValues));
        helper.readArray(buffer, packet.getCommands(), buf -> {
            String name = helper.readString(buf);
            String description = helper.readString(buf);
            int flagBits = buf.readUnsignedShortLE();
            Set<CommandData.Flag> flags = new LinkedHashSet<>();
            for (CommandData.Flag flag : CommandData.Flag.values()) {
                if ((flagBits & 1 << flag.ordinal()) != 0) {
                    flags.add(flag);
                }
            }
            CommandPermission permission = CommandPermission.values()[buf.readUnsignedByte()];
            int aliases = buf.readIntLE();
            List<ChainedSubCommandData> own = new ArrayList<>();
            helper.readArray(buf, own, b -> subcommands.get(b.readUnsignedShortLE()));
            List<CommandOverloadData> overloads = new ArrayList<>();
            helper.readArray(buf, overloads, b -> {
                boolean chaining = b.readBoolean();
                List<CommandParamData> params = new ArrayList<>();
                helper.readArray(b, params, b2 -> readParameter(b2, helper, enums, postfixes, softEnumParameters));
                return new CommandOverloadData(chaining, params.toArray(new CommandParamData[0]));
            });
            return new CommandData(name, description, flags, permission, aliases < 0 ? null : enums.get(aliases), own,
                    overloads.toArray(new CommandOverloadData[0]));
        });
        helper.readArray(buffer, softEnums, buf -> {
            String name = helper.readString(buf);
            Map<String, Set<CommandEnumConstraint>> entries = new LinkedHashMap<>();
            helper.readArray(buf, new ArrayList<String>(), b -> {
                String value = helper.readString(b);
                entries.put(value, new LinkedHashSet<>());
                return value;
            });
            return new CommandEnumData(name, entries, true);
        });
        for (Consumer<List<CommandEnumData>> parameter : softEnumParameters) {
            parameter.accept(softEnums);
        }
        for (int i = VarInts.readUnsignedInt(buffer); i > 0; i--) {
            String value = values.get(buffer.readIntLE());
            CommandEnumData data = enums.get(buffer.readIntLE());
            Set<CommandEnumConstraint> constraints = data.getValues().get(value);
            helper.readArray(buffer, constraints, buf -> CommandEnumConstraint.values()[buf.readUnsignedByte()]);
        }
    }

    /** Name, then each value's literal and type as var-int indices into the sub-command values. */
    protected ChainedSubCommandData readSubCommand(ByteBuf buffer, BedrockCodecHelper helper, List<String> values) {
        ChainedSubCommandData data = new ChainedSubCommandData(helper.readString(buffer));
        helper.readArray(buffer, data.getValues(), buf -> new ChainedSubCommandData.Value(
                values.get(VarInts.readUnsignedInt(buf)), values.get(VarInts.readUnsignedInt(buf))));
        return data;
    }

    protected void writeSubCommand(ByteBuf buffer, BedrockCodecHelper helper, List<String> values, ChainedSubCommandData data) {
        helper.writeString(buffer, data.getName());
        helper.writeArray(buffer, data.getValues(), (buf, value) -> {
            VarInts.writeUnsignedInt(buf, values.indexOf(value.getFirst()));
            VarInts.writeUnsignedInt(buf, values.indexOf(value.getSecond()));
        });
    }

    protected CommandParamData readParameter(ByteBuf buffer, BedrockCodecHelper helper, List<CommandEnumData> enums,
                                             List<String> postfixes, Set<Consumer<List<CommandEnumData>>> softEnumParameters) {
        CommandParamData param = new CommandParamData();
        param.setName(helper.readString(buffer));
        int symbol = buffer.readIntLE();
        if ((symbol & ARG_FLAG_POSTFIX) != 0) {
            param.setPostfix(postfixes.get(symbol & ~ARG_FLAG_POSTFIX));
        } else if ((symbol & ARG_FLAG_SOFT_ENUM) != 0) {
            int index = symbol & ~(ARG_FLAG_SOFT_ENUM | ARG_FLAG_VALID);
            softEnumParameters.add(softEnums -> param.setEnumData(softEnums.get(index)));
        } else if ((symbol & ARG_FLAG_ENUM) != 0) {
            param.setEnumData(enums.get(symbol & ~(ARG_FLAG_ENUM | ARG_FLAG_VALID)));
        } else if ((symbol & ARG_FLAG_VALID) != 0) {
            param.setType(paramTypeMap.getType(symbol & ~ARG_FLAG_VALID));
        } else {
            throw new IllegalStateException("No param type specified: " + param.getName());
        }
        param.setOptional(buffer.readBoolean());
        int optionBits = buffer.readUnsignedByte();
        for (CommandParamOption option : OPTIONS) {
            if ((optionBits & 1 << option.ordinal()) != 0) {
                param.getOptions().add(option);
            }
        }
        return param;
    }

    protected void writeParameter(ByteBuf buffer, BedrockCodecHelper helper, CommandParamData param, List<CommandEnumData> enums,
                                  List<CommandEnumData> softEnums, List<String> postfixes) {
        helper.writeString(buffer, param.getName());
        int symbol;
        CommandEnumData data = param.getEnumData();
        if (param.getPostfix() != null) {
            symbol = ARG_FLAG_POSTFIX | postfixes.indexOf(param.getPostfix());
        } else if (data != null && data.isSoft()) {
            symbol = ARG_FLAG_SOFT_ENUM | ARG_FLAG_VALID | indexByName(softEnums, data);
        } else if (data != null) {
            symbol = ARG_FLAG_ENUM | ARG_FLAG_VALID | indexByName(enums, data);
        } else {
            symbol = ARG_FLAG_VALID | paramTypeMap.getId(param.getType());
        }
        buffer.writeIntLE(symbol);
        buffer.writeBoolean(param.isOptional());
        int optionBits = 0;
        if (param.getOptions() != null) {
            for (CommandParamOption option : param.getOptions()) {
                optionBits |= 1 << option.ordinal();
            }
        }
        buffer.writeByte(optionBits);
    }

    private static int indexByName(List<CommandEnumData> enums, CommandEnumData data) {
        for (int i = 0; i < enums.size(); i++) {
            if (enums.get(i).getName().equals(data.getName())) {
                return i;
            }
        }
        throw new IllegalStateException("Enum " + data.getName() + " was not collected");
    }

    private static CommandOverloadData[] overloads(CommandData command) {
        return command.getOverloads() == null ? new CommandOverloadData[0] : command.getOverloads();
    }

    private static CommandParamData[] params(CommandOverloadData overload) {
        return overload.getOverloads() == null ? new CommandParamData[0] : overload.getOverloads();
    }

    private static void writeIndex(ByteBuf buffer, int index, int count) {
        if (count <= 256) {
            buffer.writeByte(index);
        } else if (count <= 65536) {
            buffer.writeShortLE(index);
        } else {
            buffer.writeIntLE(index);
        }
    }

    private static int readIndex(ByteBuf buffer, int count) {
        return count <= 256 ? buffer.readUnsignedByte() : count <= 65536 ? buffer.readUnsignedShortLE() : buffer.readIntLE();
    }
}
