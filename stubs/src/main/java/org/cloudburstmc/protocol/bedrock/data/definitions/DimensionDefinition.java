// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.definitions;

public class DimensionDefinition {
    private final String id;
    private final int maximumHeight;
    private final int minimumHeight;
    private final int generatorType;

    public DimensionDefinition(String id, int maximumHeight, int minimumHeight, int generatorType) {
        this.id = id;
        this.maximumHeight = maximumHeight;
        this.minimumHeight = minimumHeight;
        this.generatorType = generatorType;
    }

    public String getId() {
        return id;
    }

    public int getMaximumHeight() {
        return maximumHeight;
    }

    public int getMinimumHeight() {
        return minimumHeight;
    }

    public int getGeneratorType() {
        return generatorType;
    }
}
