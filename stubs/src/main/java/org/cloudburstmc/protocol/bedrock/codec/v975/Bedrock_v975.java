// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v975;

import org.cloudburstmc.protocol.bedrock.data.command.CommandParam;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamType;
import org.cloudburstmc.protocol.common.util.TypeMap;

/** Protocol 975 tables still used by later codecs: command parameter type ids (1 + the type's ordinal). */
public class Bedrock_v975 {
    public static final TypeMap<CommandParam> COMMAND_PARAMS;

    static {
        TypeMap.Builder<CommandParam> builder = TypeMap.builder(CommandParam.class);
        for (CommandParamType type : CommandParamType.values()) {
            builder.insert(type.ordinal() + 1,
                    type == CommandParamType.CHAINED_COMMAND ? CommandParam.CHAINED_COMMAND : new CommandParam(type));
        }
        COMMAND_PARAMS = builder.build();
    }

    protected Bedrock_v975() {
    }
}
