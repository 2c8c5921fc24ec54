// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.entity;

import java.util.*;

public class EntityProperties {
    private List<IntEntityProperty> intProperties = new ArrayList<>();
    private List<FloatEntityProperty> floatProperties = new ArrayList<>();

    public EntityProperties() {
    }

    public List<IntEntityProperty> getIntProperties() {
        return intProperties;
    }

    public List<FloatEntityProperty> getFloatProperties() {
        return floatProperties;
    }
}
