// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.SubChunkData;

/**
 * No equals or hashCode here, so equal field values still give unequal packets in this stub,
 * unlike the CloudburstMC library, which compares packets by field.
 */
public class SubChunkPacket implements BedrockPacket {
    private int dimension;
    private Vector3i centerPosition;
    private List<SubChunkData> subChunks = new ArrayList<>();

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public Vector3i getCenterPosition() {
        return centerPosition;
    }

    public void setCenterPosition(Vector3i centerPosition) {
        this.centerPosition = centerPosition;
    }

    public List<SubChunkData> getSubChunks() {
        return subChunks;
    }

    public void setSubChunks(List<SubChunkData> subChunks) {
        this.subChunks = subChunks;
    }

    @Override
    public String toString() {
        return "SubChunkPacket(dimension=" + dimension + ", centerPosition=" + centerPosition
                + ", subChunks=" + subChunks + ")";
    }
}
