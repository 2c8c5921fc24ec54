// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.Optional;
import org.cloudburstmc.math.vector.Vector3f;

/**
 * Equal field values still give unequal packets here, while the library's packet compares field by
 * field.
 */
public class SpawnParticleEffectPacket implements BedrockPacket {
    private int dimensionId;
    private long uniqueEntityId;
    private Vector3f position;
    private String identifier;
    private Optional<String> molangVariablesJson = Optional.empty();

    public int getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(int dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }

    public void setUniqueEntityId(long uniqueEntityId) {
        this.uniqueEntityId = uniqueEntityId;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Optional<String> getMolangVariablesJson() {
        return molangVariablesJson;
    }

    public void setMolangVariablesJson(Optional<String> molangVariablesJson) {
        this.molangVariablesJson = molangVariablesJson;
    }

    @Override
    public String toString() {
        return "SpawnParticleEffectPacket(dimensionId=" + dimensionId + ", uniqueEntityId=" + uniqueEntityId
                + ", position=" + position + ", identifier=" + identifier
                + ", molangVariablesJson=" + molangVariablesJson + ")";
    }
}
