// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.definitions;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemVersion;
import org.cloudburstmc.nbt.NbtMap;
import java.util.*;

public class SimpleItemDefinition implements ItemDefinition {
    private final String identifier;
    private final int runtimeId;
    private final ItemVersion version;
    private final boolean componentBased;
    private final NbtMap componentData;

    public SimpleItemDefinition(String identifier, int runtimeId, ItemVersion version, boolean componentBased, NbtMap componentData) {
        this.identifier = identifier;
        this.runtimeId = runtimeId;
        this.version = version;
        this.componentBased = componentBased;
        this.componentData = componentData;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getRuntimeId() {
        return runtimeId;
    }

    public ItemVersion getVersion() {
        return version;
    }

    public boolean isComponentBased() {
        return componentBased;
    }

    public NbtMap getComponentData() {
        return componentData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleItemDefinition other)) return false;
        return Objects.deepEquals(identifier, other.identifier) && runtimeId == other.runtimeId && Objects.deepEquals(version, other.version) && componentBased == other.componentBased && Objects.deepEquals(componentData, other.componentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, runtimeId, version, componentBased, componentData);
    }

    @Override
    public String toString() {
        return "SimpleItemDefinition(" + "identifier=" + identifier + ", " + "runtimeId=" + runtimeId + ", " + "version=" + version + ", " + "componentBased=" + componentBased + ", " + "componentData=" + componentData + ")";
    }

    public SimpleItemDefinition(String identifier, int runtimeId, boolean componentBased) {
        this(identifier, runtimeId, ItemVersion.LEGACY, componentBased, null);
    }
}
