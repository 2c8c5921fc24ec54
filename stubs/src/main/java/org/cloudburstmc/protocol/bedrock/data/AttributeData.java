// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import org.cloudburstmc.protocol.bedrock.data.attribute.AttributeModifierData;
import java.util.*;

public class AttributeData {
    private final String name;
    private final float minimum;
    private final float maximum;
    private final float value;
    private final float defaultMinimum;
    private final float defaultMaximum;
    private final float defaultValue;
    private final List<AttributeModifierData> modifiers;

    public AttributeData(String name, float minimum, float maximum, float value, float defaultMinimum, float defaultMaximum, float defaultValue, List<AttributeModifierData> modifiers) {
        this.name = name;
        this.minimum = minimum;
        this.maximum = maximum;
        this.value = value;
        this.defaultMinimum = defaultMinimum;
        this.defaultMaximum = defaultMaximum;
        this.defaultValue = defaultValue;
        this.modifiers = modifiers;
    }

    public String getName() {
        return name;
    }

    public float getMinimum() {
        return minimum;
    }

    public float getMaximum() {
        return maximum;
    }

    public float getValue() {
        return value;
    }

    public float getDefaultMinimum() {
        return defaultMinimum;
    }

    public float getDefaultMaximum() {
        return defaultMaximum;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    public List<AttributeModifierData> getModifiers() {
        return modifiers;
    }
}
