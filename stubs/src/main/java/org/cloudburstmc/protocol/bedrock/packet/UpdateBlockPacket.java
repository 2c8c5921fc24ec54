// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;

/**
 * Equality is by identity in this stub, unlike the CloudburstMC library, which compares packets by
 * field.
 */
public class UpdateBlockPacket implements BedrockPacket {
    private Vector3i blockPosition;
    private BlockDefinition definition;
    private int dataLayer;

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public BlockDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(BlockDefinition definition) {
        this.definition = definition;
    }

    public int getDataLayer() {
        return dataLayer;
    }

    public void setDataLayer(int dataLayer) {
        this.dataLayer = dataLayer;
    }

    @Override
    public String toString() {
        return "UpdateBlockPacket(blockPosition=" + blockPosition + ", definition=" + definition
                + ", dataLayer=" + dataLayer + ")";
    }
}
