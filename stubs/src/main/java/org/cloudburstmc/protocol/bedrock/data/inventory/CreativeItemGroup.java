// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

public class CreativeItemGroup {
    private final CreativeItemCategory category;
    private final String name;
    private final ItemData icon;

    public CreativeItemGroup(CreativeItemCategory category, String name, ItemData icon) {
        this.category = category;
        this.name = name;
        this.icon = icon;
    }

    public CreativeItemCategory getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public ItemData getIcon() {
        return icon;
    }
}
