// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.descriptor;

import java.util.*;

public class ComplexAliasDescriptor implements ItemDescriptor {
    private final String name;

    public ComplexAliasDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComplexAliasDescriptor other)) return false;
        return Objects.deepEquals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return "ComplexAliasDescriptor(" + "name=" + name + ")";
    }

    @Override
    public ItemDescriptorType getType() {
        return ItemDescriptorType.COMPLEX_ALIAS;
    }
}
