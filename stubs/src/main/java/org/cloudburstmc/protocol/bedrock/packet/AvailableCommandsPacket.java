// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.command.CommandData;

public class AvailableCommandsPacket implements BedrockPacket {
    private List<CommandData> commands = new ArrayList<>();

    public List<CommandData> getCommands() {
        return commands;
    }

    public void setCommands(List<CommandData> commands) {
        this.commands = commands;
    }

    @Override
    public String toString() {
        return "AvailableCommandsPacket(commands=" + commands + ")";
    }
}
