// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.transaction;

import java.util.*;

public class InventorySource {
    private final Type type;
    private final int containerId;
    private final Flag flag;

    public Type getType() {
        return type;
    }

    public int getContainerId() {
        return containerId;
    }

    public Flag getFlag() {
        return flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InventorySource other)) return false;
        return Objects.deepEquals(type, other.type) && containerId == other.containerId && Objects.deepEquals(flag, other.flag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, containerId, flag);
    }

    @Override
    public String toString() {
        return "InventorySource(" + "type=" + type + ", " + "containerId=" + containerId + ", " + "flag=" + flag + ")";
    }

    private static final InventorySource CREATIVE = new InventorySource(Type.CREATIVE, -1, Flag.NONE);

    private InventorySource(Type type, int containerId, Flag flag) {
        this.type = type;
        this.containerId = containerId;
        this.flag = flag;
    }

    public static InventorySource fromContainerWindowId(int containerId) {
        return new InventorySource(Type.CONTAINER, containerId, Flag.NONE);
    }

    public static InventorySource fromCreativeInventory() {
        return CREATIVE;
    }

    public static InventorySource fromWorldInteraction(Flag flag) {
        return new InventorySource(Type.WORLD_INTERACTION, -1, flag);
    }

    public enum Type {
        CONTAINER, GLOBAL, WORLD_INTERACTION, CREATIVE, UNTRACKED_INTERACTION_UI, NON_IMPLEMENTED_TODO, INVALID
    }

    public enum Flag {
        DROP_ITEM, PICKUP_ITEM, NONE
    }
}
