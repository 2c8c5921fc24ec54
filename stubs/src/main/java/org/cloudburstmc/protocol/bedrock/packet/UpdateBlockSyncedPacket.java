// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.BlockSyncType;

/**
 * Equality is by identity in this stub, unlike the CloudburstMC library, which compares by field.
 */
public class UpdateBlockSyncedPacket extends UpdateBlockPacket {
    private long runtimeEntityId;
    private BlockSyncType entityBlockSyncType;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public BlockSyncType getEntityBlockSyncType() {
        return entityBlockSyncType;
    }

    public void setEntityBlockSyncType(BlockSyncType entityBlockSyncType) {
        this.entityBlockSyncType = entityBlockSyncType;
    }

    @Override
    public String toString() {
        return "UpdateBlockSyncedPacket(runtimeEntityId=" + runtimeEntityId
                + ", entityBlockSyncType=" + entityBlockSyncType + ")";
    }
}
