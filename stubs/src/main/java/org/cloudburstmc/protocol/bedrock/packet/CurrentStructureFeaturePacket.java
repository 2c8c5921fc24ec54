// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * No equals or hashCode here, unlike the library class, which compares fields.
 */
public class CurrentStructureFeaturePacket implements BedrockPacket {
    private String currentStructureFeature;

    public String getCurrentStructureFeature() {
        return currentStructureFeature;
    }

    public void setCurrentStructureFeature(String currentStructureFeature) {
        this.currentStructureFeature = currentStructureFeature;
    }

    @Override
    public String toString() {
        return "CurrentStructureFeaturePacket(currentStructureFeature=" + currentStructureFeature + ")";
    }
}
