// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * Unlike the library class, this stub has no field-based equals or hashCode, so two packets with
 * the same armour slots are unequal, and it overrides neither handle nor getPacketType.
 */
public class MobArmorEquipmentPacket implements BedrockPacket {
    private long runtimeEntityId;
    private ItemData helmet;
    private ItemData chestplate;
    private ItemData leggings;
    private ItemData boots;
    private ItemData body;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public ItemData getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemData helmet) {
        this.helmet = helmet;
    }

    public ItemData getChestplate() {
        return chestplate;
    }

    public void setChestplate(ItemData chestplate) {
        this.chestplate = chestplate;
    }

    public ItemData getLeggings() {
        return leggings;
    }

    public void setLeggings(ItemData leggings) {
        this.leggings = leggings;
    }

    public ItemData getBoots() {
        return boots;
    }

    public void setBoots(ItemData boots) {
        this.boots = boots;
    }

    public ItemData getBody() {
        return body;
    }

    public void setBody(ItemData body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "MobArmorEquipmentPacket(runtimeEntityId=" + runtimeEntityId + ", helmet=" + helmet
                + ", chestplate=" + chestplate + ", leggings=" + leggings + ", boots=" + boots
                + ", body=" + body + ")";
    }
}
