// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * No equals or hashCode here, so equal field values still give unequal packets in this stub,
 * unlike the CloudburstMC library, which compares packets by field.
 */
public class TextPacket implements BedrockPacket {
    private Type type;
    private boolean needsTranslation;
    private String sourceName;
    private String xuid;
    private String platformChatId;
    private List<String> parameters = new ArrayList<>();
    private boolean queue;
    private CharSequence message;
    private CharSequence filteredMessage;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isNeedsTranslation() {
        return needsTranslation;
    }

    public void setNeedsTranslation(boolean needsTranslation) {
        this.needsTranslation = needsTranslation;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getXuid() {
        return xuid;
    }

    public void setXuid(String xuid) {
        this.xuid = xuid;
    }

    public String getPlatformChatId() {
        return platformChatId;
    }

    public void setPlatformChatId(String platformChatId) {
        this.platformChatId = platformChatId;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    public boolean isQueue() {
        return queue;
    }

    public void setQueue(boolean queue) {
        this.queue = queue;
    }

    public String getMessage() {
        return message == null ? null : message.toString();
    }

    public <T extends CharSequence> T getMessage(Class<T> type) {
        return type.cast(message);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public String getFilteredMessage() {
        return filteredMessage == null ? null : filteredMessage.toString();
    }

    public <T extends CharSequence> T getFilteredMessage(Class<T> type) {
        return type.cast(filteredMessage);
    }

    public void setFilteredMessage(CharSequence filteredMessage) {
        this.filteredMessage = filteredMessage;
    }

    public enum Type {
        RAW, CHAT, TRANSLATION, POPUP, JUKEBOX_POPUP, TIP, SYSTEM, WHISPER, ANNOUNCEMENT, WHISPER_JSON, JSON,
        ANNOUNCEMENT_JSON
    }

    @Override
    public String toString() {
        return "TextPacket(type=" + type + ", needsTranslation=" + needsTranslation
                + ", sourceName=" + sourceName + ", xuid=" + xuid + ", platformChatId=" + platformChatId
                + ", parameters=" + parameters + ", queue=" + queue + ", message=" + message
                + ", filteredMessage=" + filteredMessage + ")";
    }
}
