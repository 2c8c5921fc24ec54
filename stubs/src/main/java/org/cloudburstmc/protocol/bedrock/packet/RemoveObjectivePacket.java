// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Equality is by identity, unlike the library's Lombok equals.
 */
public class RemoveObjectivePacket implements BedrockPacket {
    private String objectiveId;

    public String getObjectiveId() {
        return objectiveId;
    }

    public void setObjectiveId(String objectiveId) {
        this.objectiveId = objectiveId;
    }

    @Override
    public String toString() {
        return "RemoveObjectivePacket(objectiveId=" + objectiveId + ")";
    }
}
