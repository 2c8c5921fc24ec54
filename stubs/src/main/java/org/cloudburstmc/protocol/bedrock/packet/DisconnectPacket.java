// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;

/**
 * No equals or hashCode is defined, so two packets with the same reason and message are unequal
 * here, unlike the library class, which compares fields.
 */
public class DisconnectPacket implements BedrockPacket {
    private DisconnectFailReason reason = DisconnectFailReason.UNKNOWN;
    private boolean messageSkipped;
    private CharSequence kickMessage;
    private CharSequence filteredMessage;

    public DisconnectFailReason getReason() {
        return reason;
    }

    public void setReason(DisconnectFailReason reason) {
        this.reason = reason;
    }

    public boolean isMessageSkipped() {
        return messageSkipped;
    }

    public void setMessageSkipped(boolean messageSkipped) {
        this.messageSkipped = messageSkipped;
    }

    public String getKickMessage() {
        return kickMessage == null ? null : kickMessage.toString();
    }

    public <T extends CharSequence> T getKickMessage(Class<T> type) {
        return type.cast(kickMessage);
    }

    public void setKickMessage(CharSequence kickMessage) {
        this.kickMessage = kickMessage;
    }

    public String getFilteredMessage() {
        return filteredMessage == null ? null : filteredMessage.toString();
    }

    public void setFilteredMessage(CharSequence filteredMessage) {
        this.filteredMessage = filteredMessage;
    }

    @Override
    public String toString() {
        return "DisconnectPacket(reason=" + reason + ", messageSkipped=" + messageSkipped
                + ", kickMessage=" + kickMessage + ", filteredMessage=" + filteredMessage + ")";
    }
}
