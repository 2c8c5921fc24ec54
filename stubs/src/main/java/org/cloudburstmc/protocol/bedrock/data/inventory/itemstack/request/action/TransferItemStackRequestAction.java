// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequestSlotData;

public interface TransferItemStackRequestAction extends ItemStackRequestAction {
    int getCount();

    ItemStackRequestSlotData getSource();

    ItemStackRequestSlotData getDestination();
}
