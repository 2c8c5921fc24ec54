// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import java.util.*;

public class ExperimentData {
    private final String name;
    private final boolean enabled;

    public ExperimentData(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExperimentData other)) return false;
        return Objects.deepEquals(name, other.name) && enabled == other.enabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled);
    }

    @Override
    public String toString() {
        return "ExperimentData(" + "name=" + name + ", " + "enabled=" + enabled + ")";
    }
}
