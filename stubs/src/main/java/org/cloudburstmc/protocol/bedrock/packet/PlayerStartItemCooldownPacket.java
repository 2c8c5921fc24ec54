// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Packets compare by identity here, unlike the library's field-based equals.
 */
public class PlayerStartItemCooldownPacket implements BedrockPacket {
    private String itemCategory;
    private int cooldownDuration;

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

    public int getCooldownDuration() {
        return cooldownDuration;
    }

    public void setCooldownDuration(int cooldownDuration) {
        this.cooldownDuration = cooldownDuration;
    }

    @Override
    public String toString() {
        return "PlayerStartItemCooldownPacket(itemCategory=" + itemCategory
                + ", cooldownDuration=" + cooldownDuration + ")";
    }
}
