// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class ClientboundStonecutterSetRecipePacket implements BedrockPacket {
    private int containerId;
    private int recipeIndex;

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public int getRecipeIndex() {
        return recipeIndex;
    }

    public void setRecipeIndex(int recipeIndex) {
        this.recipeIndex = recipeIndex;
    }

    @Override
    public String toString() {
        return "ClientboundStonecutterSetRecipePacket(containerId=" + containerId
                + ", recipeIndex=" + recipeIndex + ")";
    }
}
