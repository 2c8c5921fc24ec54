// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Equality is by identity here, unlike the library's field-based Lombok equals.
 */
public class PlayerHotbarPacket implements BedrockPacket {
    private int selectedHotbarSlot;
    private int containerId;
    private boolean selectHotbarSlot;

    public int getSelectedHotbarSlot() {
        return selectedHotbarSlot;
    }

    public void setSelectedHotbarSlot(int selectedHotbarSlot) {
        this.selectedHotbarSlot = selectedHotbarSlot;
    }

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public boolean isSelectHotbarSlot() {
        return selectHotbarSlot;
    }

    public void setSelectHotbarSlot(boolean selectHotbarSlot) {
        this.selectHotbarSlot = selectHotbarSlot;
    }

    @Override
    public String toString() {
        return "PlayerHotbarPacket(selectedHotbarSlot=" + selectedHotbarSlot + ", containerId=" + containerId
                + ", selectHotbarSlot=" + selectHotbarSlot + ")";
    }
}
