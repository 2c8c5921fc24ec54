// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public class CommandOverloadData {
    private final boolean chaining;
    private final CommandParamData[] overloads;

    public CommandOverloadData(boolean chaining, CommandParamData[] overloads) {
        this.chaining = chaining;
        this.overloads = overloads;
    }

    public boolean isChaining() {
        return chaining;
    }

    public CommandParamData[] getOverloads() {
        return overloads;
    }
}
