// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequest;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class ItemStackRequestPacket implements BedrockPacket {
    private List<ItemStackRequest> requests = new ArrayList<>();

    public List<ItemStackRequest> getRequests() {
        return requests;
    }

    public void setRequests(List<ItemStackRequest> requests) {
        this.requests = requests;
    }

    @Override
    public String toString() {
        return "ItemStackRequestPacket(requests=" + requests + ")";
    }
}
