// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

import java.util.*;

public class CommandEnumData {
    private final String name;
    private final Map<String, Set<CommandEnumConstraint>> values;
    private final boolean soft;

    public CommandEnumData(String name, Map<String, Set<CommandEnumConstraint>> values, boolean soft) {
        this.name = name;
        this.values = values;
        this.soft = soft;
    }

    public String getName() {
        return name;
    }

    public Map<String, Set<CommandEnumConstraint>> getValues() {
        return values;
    }

    public boolean isSoft() {
        return soft;
    }
}
