// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.InventoryLayout;
import org.cloudburstmc.protocol.bedrock.data.inventory.InventoryTabLeft;
import org.cloudburstmc.protocol.bedrock.data.inventory.InventoryTabRight;

/**
 * Two packets with the same tabs, filtering and layouts are still unequal here, while the
 * library's packet compares field by field.
 */
public class SetPlayerInventoryOptionsPacket implements BedrockPacket {
    private InventoryTabLeft leftTab;
    private InventoryTabRight rightTab;
    private boolean filtering;
    private InventoryLayout layout;
    private InventoryLayout craftingLayout;

    public InventoryTabLeft getLeftTab() {
        return leftTab;
    }

    public void setLeftTab(InventoryTabLeft leftTab) {
        this.leftTab = leftTab;
    }

    public InventoryTabRight getRightTab() {
        return rightTab;
    }

    public void setRightTab(InventoryTabRight rightTab) {
        this.rightTab = rightTab;
    }

    public boolean isFiltering() {
        return filtering;
    }

    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    public InventoryLayout getLayout() {
        return layout;
    }

    public void setLayout(InventoryLayout layout) {
        this.layout = layout;
    }

    public InventoryLayout getCraftingLayout() {
        return craftingLayout;
    }

    public void setCraftingLayout(InventoryLayout craftingLayout) {
        this.craftingLayout = craftingLayout;
    }

    @Override
    public String toString() {
        return "SetPlayerInventoryOptionsPacket(leftTab=" + leftTab + ", rightTab=" + rightTab
                + ", filtering=" + filtering + ", layout=" + layout + ", craftingLayout=" + craftingLayout
                + ")";
    }
}
