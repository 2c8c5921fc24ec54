// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.math.vector.Vector3i;

/**
 * No equals or hashCode here, so equal field values still give unequal packets in this stub,
 * unlike the CloudburstMC library, which compares packets by field.
 */
public class SubChunkRequestPacket implements BedrockPacket {
    private int dimension;
    private Vector3i subChunkPosition;
    private List<Vector3i> positionOffsets = new ArrayList<>();

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public Vector3i getSubChunkPosition() {
        return subChunkPosition;
    }

    public void setSubChunkPosition(Vector3i subChunkPosition) {
        this.subChunkPosition = subChunkPosition;
    }

    public List<Vector3i> getPositionOffsets() {
        return positionOffsets;
    }

    public void setPositionOffsets(List<Vector3i> positionOffsets) {
        this.positionOffsets = positionOffsets;
    }

    @Override
    public String toString() {
        return "SubChunkRequestPacket(dimension=" + dimension + ", subChunkPosition=" + subChunkPosition
                + ", positionOffsets=" + positionOffsets + ")";
    }
}
