// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;

public class ChangeDimensionPacket implements BedrockPacket {
    private int dimension;
    private Vector3f position;
    private boolean respawn;
    private Integer loadingScreenId;

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public boolean isRespawn() {
        return respawn;
    }

    public void setRespawn(boolean respawn) {
        this.respawn = respawn;
    }

    public Integer getLoadingScreenId() {
        return loadingScreenId;
    }

    public void setLoadingScreenId(Integer loadingScreenId) {
        this.loadingScreenId = loadingScreenId;
    }

    @Override
    public String toString() {
        return "ChangeDimensionPacket(dimension=" + dimension + ", position=" + position
                + ", respawn=" + respawn + ", loadingScreenId=" + loadingScreenId + ")";
    }
}
