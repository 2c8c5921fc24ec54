// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.crafting;

public class PotionMixData {
    private final int inputId;
    private final int inputMeta;
    private final int reagentId;
    private final int reagentMeta;
    private final int outputId;
    private final int outputMeta;

    public PotionMixData(int inputId, int inputMeta, int reagentId, int reagentMeta, int outputId, int outputMeta) {
        this.inputId = inputId;
        this.inputMeta = inputMeta;
        this.reagentId = reagentId;
        this.reagentMeta = reagentMeta;
        this.outputId = outputId;
        this.outputMeta = outputMeta;
    }

    public int getInputId() {
        return inputId;
    }

    public int getInputMeta() {
        return inputMeta;
    }

    public int getReagentId() {
        return reagentId;
    }

    public int getReagentMeta() {
        return reagentMeta;
    }

    public int getOutputId() {
        return outputId;
    }

    public int getOutputMeta() {
        return outputMeta;
    }
}
