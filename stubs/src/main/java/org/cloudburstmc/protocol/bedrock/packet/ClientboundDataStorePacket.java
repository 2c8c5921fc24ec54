// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

public class ClientboundDataStorePacket implements BedrockPacket {
    private List<Object> updates = new ArrayList<>();

    public List<Object> getUpdates() {
        return updates;
    }

    public void setUpdates(List<Object> updates) {
        this.updates = updates;
    }

    @Override
    public String toString() {
        return "ClientboundDataStorePacket(updates=" + updates + ")";
    }
}
