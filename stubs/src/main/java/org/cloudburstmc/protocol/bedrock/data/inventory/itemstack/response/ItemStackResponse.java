// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response;

import java.util.*;

public class ItemStackResponse {
    private final ItemStackResponseStatus result;
    private final int requestId;
    private final List<ItemStackResponseContainer> containers;

    public ItemStackResponse(ItemStackResponseStatus result, int requestId, List<ItemStackResponseContainer> containers) {
        this.result = result;
        this.requestId = requestId;
        this.containers = containers;
    }

    public ItemStackResponseStatus getResult() {
        return result;
    }

    public int getRequestId() {
        return requestId;
    }

    public List<ItemStackResponseContainer> getContainers() {
        return containers;
    }
}
