// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class ItemComponentPacket implements BedrockPacket {
    private List<ItemDefinition> items = new ArrayList<>();

    public List<ItemDefinition> getItems() {
        return items;
    }

    public void setItems(List<ItemDefinition> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ItemComponentPacket(items=" + items + ")";
    }
}
