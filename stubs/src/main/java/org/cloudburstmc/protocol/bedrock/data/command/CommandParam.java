// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public class CommandParam {
    private final CommandParamType paramType;

    public CommandParam(CommandParamType paramType) {
        this.paramType = paramType;
    }

    public CommandParamType getParamType() {
        return paramType;
    }

    public static final CommandParam CHAINED_COMMAND = new CommandParam(CommandParamType.CHAINED_COMMAND);

    @Override
    public String toString() {
        return String.valueOf(paramType);
    }
}
