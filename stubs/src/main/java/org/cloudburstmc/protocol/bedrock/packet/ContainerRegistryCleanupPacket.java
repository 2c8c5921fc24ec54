// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.FullContainerName;

public class ContainerRegistryCleanupPacket implements BedrockPacket {
    private List<FullContainerName> containers = new ArrayList<>();

    public List<FullContainerName> getContainers() {
        return containers;
    }

    public void setContainers(List<FullContainerName> containers) {
        this.containers = containers;
    }

    @Override
    public String toString() {
        return "ContainerRegistryCleanupPacket(containers=" + containers + ")";
    }
}
