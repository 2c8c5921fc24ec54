// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

import java.util.*;

public class EnchantOptionData {
    private final int cost;
    private final int primarySlot;
    private final List<EnchantData> enchants0;
    private final List<EnchantData> enchants1;
    private final List<EnchantData> enchants2;
    private final String enchantName;
    private final int enchantNetId;

    public EnchantOptionData(int cost, int primarySlot, List<EnchantData> enchants0, List<EnchantData> enchants1, List<EnchantData> enchants2, String enchantName, int enchantNetId) {
        this.cost = cost;
        this.primarySlot = primarySlot;
        this.enchants0 = enchants0;
        this.enchants1 = enchants1;
        this.enchants2 = enchants2;
        this.enchantName = enchantName;
        this.enchantNetId = enchantNetId;
    }

    public int getCost() {
        return cost;
    }

    public int getPrimarySlot() {
        return primarySlot;
    }

    public List<EnchantData> getEnchants0() {
        return enchants0;
    }

    public List<EnchantData> getEnchants1() {
        return enchants1;
    }

    public List<EnchantData> getEnchants2() {
        return enchants2;
    }

    public String getEnchantName() {
        return enchantName;
    }

    public int getEnchantNetId() {
        return enchantNetId;
    }
}
