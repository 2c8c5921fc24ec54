// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public class GameRuleData<T> {
    private final String name;
    private final T value;
    private final boolean editable;

    public GameRuleData(String name, T value, boolean editable) {
        this.name = name;
        this.value = value;
        this.editable = editable;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public boolean isEditable() {
        return editable;
    }
}
