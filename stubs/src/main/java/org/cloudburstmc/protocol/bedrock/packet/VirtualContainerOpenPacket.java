// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

public class VirtualContainerOpenPacket implements BedrockPacket {
    private int containerId;
    private long sessionId;
    private String title;
    private List<ItemData> slots = new ArrayList<>();

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ItemData> getSlots() {
        return slots;
    }

    public void setSlots(List<ItemData> slots) {
        this.slots = slots;
    }

    @Override
    public String toString() {
        return "VirtualContainerOpenPacket(containerId=" + containerId + ", sessionId=" + sessionId
                + ", title=" + title + ", slots=" + slots + ")";
    }
}
