// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class DeathInfoPacket implements BedrockPacket {
    private String causeAttackName;
    private List<String> messageList = new ArrayList<>();

    public String getCauseAttackName() {
        return causeAttackName;
    }

    public void setCauseAttackName(String causeAttackName) {
        this.causeAttackName = causeAttackName;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

    @Override
    public String toString() {
        return "DeathInfoPacket(causeAttackName=" + causeAttackName + ", messageList=" + messageList + ")";
    }
}
