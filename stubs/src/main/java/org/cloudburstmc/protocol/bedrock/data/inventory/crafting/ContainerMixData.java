// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.crafting;

public class ContainerMixData {
    private final int inputId;
    private final int reagentId;
    private final int outputId;

    public ContainerMixData(int inputId, int reagentId, int outputId) {
        this.inputId = inputId;
        this.reagentId = reagentId;
        this.outputId = outputId;
    }

    public int getInputId() {
        return inputId;
    }

    public int getReagentId() {
        return reagentId;
    }

    public int getOutputId() {
        return outputId;
    }
}
