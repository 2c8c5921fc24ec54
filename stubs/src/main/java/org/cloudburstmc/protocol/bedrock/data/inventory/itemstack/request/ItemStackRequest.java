// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request;

import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;

public class ItemStackRequest {
    private final int requestId;
    private final ItemStackRequestAction[] actions;
    private final String[] filterStrings;
    private final TextProcessingEventOrigin textProcessingEventOrigin;

    public ItemStackRequest(int requestId, ItemStackRequestAction[] actions, String[] filterStrings, TextProcessingEventOrigin textProcessingEventOrigin) {
        this.requestId = requestId;
        this.actions = actions;
        this.filterStrings = filterStrings;
        this.textProcessingEventOrigin = textProcessingEventOrigin;
    }

    public int getRequestId() {
        return requestId;
    }

    public ItemStackRequestAction[] getActions() {
        return actions;
    }

    public String[] getFilterStrings() {
        return filterStrings;
    }

    public TextProcessingEventOrigin getTextProcessingEventOrigin() {
        return textProcessingEventOrigin;
    }
}
