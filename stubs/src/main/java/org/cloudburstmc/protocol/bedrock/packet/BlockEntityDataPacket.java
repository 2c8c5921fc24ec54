// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtMap;

public class BlockEntityDataPacket implements BedrockPacket {
    private Vector3i blockPosition;
    private NbtMap data;

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public NbtMap getData() {
        return data;
    }

    public void setData(NbtMap data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BlockEntityDataPacket(blockPosition=" + blockPosition + ", data=" + data + ")";
    }
}
