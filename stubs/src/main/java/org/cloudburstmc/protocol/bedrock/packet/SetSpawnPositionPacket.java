// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;

/**
 * Has no second spawn position, which the library's packet carries besides the block position.
 */
public class SetSpawnPositionPacket implements BedrockPacket {
    private Type spawnType;
    private Vector3i blockPosition;
    private int dimensionId;

    public Type getSpawnType() {
        return spawnType;
    }

    public void setSpawnType(Type spawnType) {
        this.spawnType = spawnType;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public int getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(int dimensionId) {
        this.dimensionId = dimensionId;
    }

    public enum Type {
        PLAYER_SPAWN, WORLD_SPAWN
    }

    @Override
    public String toString() {
        return "SetSpawnPositionPacket(spawnType=" + spawnType + ", blockPosition=" + blockPosition
                + ", dimensionId=" + dimensionId + ")";
    }
}
