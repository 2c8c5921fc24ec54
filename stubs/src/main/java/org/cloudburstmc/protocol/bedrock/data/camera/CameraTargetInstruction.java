// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.camera;

import org.cloudburstmc.math.vector.Vector3f;

public class CameraTargetInstruction {
    private final Vector3f targetCenterOffset;
    private final long uniqueEntityId;

    public CameraTargetInstruction(Vector3f targetCenterOffset, long uniqueEntityId) {
        this.targetCenterOffset = targetCenterOffset;
        this.uniqueEntityId = uniqueEntityId;
    }

    public Vector3f getTargetCenterOffset() {
        return targetCenterOffset;
    }

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }
}
