// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

public interface ItemStackRequestAction {
    ItemStackRequestActionType getType();
}
