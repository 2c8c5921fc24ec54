// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.entity;

import java.util.*;

public final class EntityDataMap extends LinkedHashMap<EntityDataType<?>, Object> {
    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataType<T> type) {
        return (T) super.get(type);
    }

    @SuppressWarnings("unchecked")
    public EnumMap<EntityFlag, Boolean> getFlags() {
        return (EnumMap<EntityFlag, Boolean>) super.get(EntityDataTypes.FLAGS);
    }
}
