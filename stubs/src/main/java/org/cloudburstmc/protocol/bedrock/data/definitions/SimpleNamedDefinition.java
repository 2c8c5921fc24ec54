// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.definitions;

import org.cloudburstmc.protocol.common.NamedDefinition;
import java.util.*;

public class SimpleNamedDefinition implements NamedDefinition {
    private final String identifier;
    private final int runtimeId;

    public SimpleNamedDefinition(String identifier, int runtimeId) {
        this.identifier = identifier;
        this.runtimeId = runtimeId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getRuntimeId() {
        return runtimeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleNamedDefinition other)) return false;
        return Objects.deepEquals(identifier, other.identifier) && runtimeId == other.runtimeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, runtimeId);
    }

    @Override
    public String toString() {
        return "SimpleNamedDefinition(" + "identifier=" + identifier + ", " + "runtimeId=" + runtimeId + ")";
    }
}
