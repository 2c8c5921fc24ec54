// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response;

public class ItemStackResponseSlot {
    private final int slot;
    private final int hotbarSlot;
    private final int count;
    private final int stackNetworkId;
    private final String customName;
    private final String filteredCustomName;
    private final int durabilityCorrection;

    public ItemStackResponseSlot(int slot, int hotbarSlot, int count, int stackNetworkId, String customName, String filteredCustomName, int durabilityCorrection) {
        this.slot = slot;
        this.hotbarSlot = hotbarSlot;
        this.count = count;
        this.stackNetworkId = stackNetworkId;
        this.customName = customName;
        this.filteredCustomName = filteredCustomName;
        this.durabilityCorrection = durabilityCorrection;
    }

    public int getSlot() {
        return slot;
    }

    public int getHotbarSlot() {
        return hotbarSlot;
    }

    public int getCount() {
        return count;
    }

    public int getStackNetworkId() {
        return stackNetworkId;
    }

    public String getCustomName() {
        return customName;
    }

    public String getFilteredCustomName() {
        return filteredCustomName;
    }

    public int getDurabilityCorrection() {
        return durabilityCorrection;
    }
}
