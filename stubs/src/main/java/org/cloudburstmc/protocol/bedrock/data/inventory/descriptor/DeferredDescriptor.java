// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.descriptor;

import java.util.*;

public class DeferredDescriptor implements ItemDescriptor {
    private final String fullName;
    private final int auxValue;

    public DeferredDescriptor(String fullName, int auxValue) {
        this.fullName = fullName;
        this.auxValue = auxValue;
    }

    public String getFullName() {
        return fullName;
    }

    public int getAuxValue() {
        return auxValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeferredDescriptor other)) return false;
        return Objects.deepEquals(fullName, other.fullName) && auxValue == other.auxValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fullName, auxValue);
    }

    @Override
    public String toString() {
        return "DeferredDescriptor(" + "fullName=" + fullName + ", " + "auxValue=" + auxValue + ")";
    }

    @Override
    public ItemDescriptorType getType() {
        return ItemDescriptorType.DEFERRED;
    }
}
