// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.FullContainerName;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * No equals or hashCode is defined, so packets compare by identity here, unlike the library class,
 * which compares fields.
 */
public class InventoryContentPacket implements BedrockPacket {
    private int containerId;
    private List<ItemData> contents = new ArrayList<>();
    private FullContainerName containerNameData;

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public List<ItemData> getContents() {
        return contents;
    }

    public void setContents(List<ItemData> contents) {
        this.contents = contents;
    }

    public FullContainerName getContainerNameData() {
        return containerNameData;
    }

    public void setContainerNameData(FullContainerName containerNameData) {
        this.containerNameData = containerNameData;
    }

    @Override
    public String toString() {
        return "InventoryContentPacket(containerId=" + containerId + ", contents=" + contents
                + ", containerNameData=" + containerNameData + ")";
    }
}
