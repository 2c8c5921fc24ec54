// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

public class CreativeItemData {
    private final ItemData item;
    private final int netId;
    private final int groupId;

    public CreativeItemData(ItemData item, int netId, int groupId) {
        this.item = item;
        this.netId = netId;
        this.groupId = groupId;
    }

    public ItemData getItem() {
        return item;
    }

    public int getNetId() {
        return netId;
    }

    public int getGroupId() {
        return groupId;
    }
}
