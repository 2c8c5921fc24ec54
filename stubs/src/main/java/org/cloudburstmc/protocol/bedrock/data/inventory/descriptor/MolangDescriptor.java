// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.descriptor;

import java.util.*;

public class MolangDescriptor implements ItemDescriptor {
    private final String tagExpression;
    private final int molangVersion;

    public MolangDescriptor(String tagExpression, int molangVersion) {
        this.tagExpression = tagExpression;
        this.molangVersion = molangVersion;
    }

    public String getTagExpression() {
        return tagExpression;
    }

    public int getMolangVersion() {
        return molangVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MolangDescriptor other)) return false;
        return Objects.deepEquals(tagExpression, other.tagExpression) && molangVersion == other.molangVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tagExpression, molangVersion);
    }

    @Override
    public String toString() {
        return "MolangDescriptor(" + "tagExpression=" + tagExpression + ", " + "molangVersion=" + molangVersion + ")";
    }

    @Override
    public ItemDescriptorType getType() {
        return ItemDescriptorType.MOLANG;
    }
}
