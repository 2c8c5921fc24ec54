// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOriginData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOutputMessage;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOutputType;

/**
 * Unlike the library class, equals here uses identity, not field values, and no handle or
 * getPacketType method is declared.
 */
public class CommandOutputPacket implements BedrockPacket {
    private CommandOriginData commandOriginData;
    private CommandOutputType type;
    private int successCount;
    private List<CommandOutputMessage> messages = new ArrayList<>();
    private String data;

    public CommandOriginData getCommandOriginData() {
        return commandOriginData;
    }

    public void setCommandOriginData(CommandOriginData commandOriginData) {
        this.commandOriginData = commandOriginData;
    }

    public CommandOutputType getType() {
        return type;
    }

    public void setType(CommandOutputType type) {
        this.type = type;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public List<CommandOutputMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<CommandOutputMessage> messages) {
        this.messages = messages;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "CommandOutputPacket(commandOriginData=" + commandOriginData + ", type=" + type
                + ", successCount=" + successCount + ", messages=" + messages + ", data=" + data + ")";
    }
}
