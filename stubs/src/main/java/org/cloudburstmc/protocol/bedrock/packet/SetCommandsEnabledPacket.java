// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class SetCommandsEnabledPacket implements BedrockPacket {
    private boolean commandsEnabled;

    public boolean isCommandsEnabled() {
        return commandsEnabled;
    }

    public void setCommandsEnabled(boolean commandsEnabled) {
        this.commandsEnabled = commandsEnabled;
    }

    @Override
    public String toString() {
        return "SetCommandsEnabledPacket(commandsEnabled=" + commandsEnabled + ")";
    }
}
