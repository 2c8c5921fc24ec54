// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public class CommandOutputMessage {
    private final boolean internal;
    private final String messageId;
    private final String[] parameters;
    private final String rawMessage;

    public CommandOutputMessage(boolean internal, String messageId, String[] parameters, String rawMessage) {
        this.internal = internal;
        this.messageId = messageId;
        this.parameters = parameters;
        this.rawMessage = rawMessage;
    }

    public boolean isInternal() {
        return internal;
    }

    public String getMessageId() {
        return messageId;
    }

    public String[] getParameters() {
        return parameters;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
