// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.nbt.NbtMap;

/**
 * Has no container type or player entity id, unlike the library's packet, which carries both.
 */
public class UpdateTradePacket implements BedrockPacket {
    private byte containerId;
    private int size;
    private int tradeTier;
    private long traderUniqueEntityId;
    private String displayName;
    private boolean newTradingUi;
    private NbtMap offers;

    public byte getContainerId() {
        return containerId;
    }

    public void setContainerId(byte containerId) {
        this.containerId = containerId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTradeTier() {
        return tradeTier;
    }

    public void setTradeTier(int tradeTier) {
        this.tradeTier = tradeTier;
    }

    public long getTraderUniqueEntityId() {
        return traderUniqueEntityId;
    }

    public void setTraderUniqueEntityId(long traderUniqueEntityId) {
        this.traderUniqueEntityId = traderUniqueEntityId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isNewTradingUi() {
        return newTradingUi;
    }

    public void setNewTradingUi(boolean newTradingUi) {
        this.newTradingUi = newTradingUi;
    }

    public NbtMap getOffers() {
        return offers;
    }

    public void setOffers(NbtMap offers) {
        this.offers = offers;
    }

    @Override
    public String toString() {
        return "UpdateTradePacket(containerId=" + containerId + ", size=" + size + ", tradeTier=" + tradeTier
                + ", traderUniqueEntityId=" + traderUniqueEntityId + ", displayName=" + displayName
                + ", newTradingUi=" + newTradingUi + ", offers=" + offers + ")";
    }
}
