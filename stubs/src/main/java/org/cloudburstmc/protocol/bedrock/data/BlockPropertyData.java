// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import org.cloudburstmc.nbt.NbtMap;
import java.util.*;

public class BlockPropertyData {
    private final String name;
    private final NbtMap properties;

    public BlockPropertyData(String name, NbtMap properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public NbtMap getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockPropertyData other)) return false;
        return Objects.deepEquals(name, other.name) && Objects.deepEquals(properties, other.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, properties);
    }

    @Override
    public String toString() {
        return "BlockPropertyData(" + "name=" + name + ", " + "properties=" + properties + ")";
    }
}
