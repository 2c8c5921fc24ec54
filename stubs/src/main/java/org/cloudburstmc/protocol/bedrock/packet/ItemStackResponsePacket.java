// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponse;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class ItemStackResponsePacket implements BedrockPacket {
    private List<ItemStackResponse> entries = new ArrayList<>();

    public List<ItemStackResponse> getEntries() {
        return entries;
    }

    public void setEntries(List<ItemStackResponse> entries) {
        this.entries = entries;
    }

    @Override
    public String toString() {
        return "ItemStackResponsePacket(entries=" + entries + ")";
    }
}
