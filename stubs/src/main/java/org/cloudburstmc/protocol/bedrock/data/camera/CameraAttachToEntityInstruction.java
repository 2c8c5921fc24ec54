// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.camera;

public class CameraAttachToEntityInstruction {
    private final long uniqueEntityId;

    public CameraAttachToEntityInstruction(long uniqueEntityId) {
        this.uniqueEntityId = uniqueEntityId;
    }

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }
}
