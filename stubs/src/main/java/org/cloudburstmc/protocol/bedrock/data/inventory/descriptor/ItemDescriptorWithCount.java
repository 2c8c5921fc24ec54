// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.descriptor;

import java.util.*;

public class ItemDescriptorWithCount {
    private final ItemDescriptor descriptor;
    private final int count;

    public ItemDescriptorWithCount(ItemDescriptor descriptor, int count) {
        this.descriptor = descriptor;
        this.count = count;
    }

    public ItemDescriptor getDescriptor() {
        return descriptor;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemDescriptorWithCount other)) return false;
        return Objects.deepEquals(descriptor, other.descriptor) && count == other.count;
    }

    @Override
    public int hashCode() {
        return Objects.hash(descriptor, count);
    }

    @Override
    public String toString() {
        return "ItemDescriptorWithCount(" + "descriptor=" + descriptor + ", " + "count=" + count + ")";
    }
}
