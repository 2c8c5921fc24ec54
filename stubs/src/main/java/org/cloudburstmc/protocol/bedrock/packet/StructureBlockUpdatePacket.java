// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureEditorData;

/**
 * No equals or hashCode here, so equal field values still give unequal packets in this stub,
 * unlike the CloudburstMC library, which compares packets by field.
 */
public class StructureBlockUpdatePacket implements BedrockPacket {
    private Vector3i blockPosition;
    private StructureEditorData editorData;
    private boolean powered;
    private boolean waterlogged;

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public StructureEditorData getEditorData() {
        return editorData;
    }

    public void setEditorData(StructureEditorData editorData) {
        this.editorData = editorData;
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public boolean isWaterlogged() {
        return waterlogged;
    }

    public void setWaterlogged(boolean waterlogged) {
        this.waterlogged = waterlogged;
    }

    @Override
    public String toString() {
        return "StructureBlockUpdatePacket(blockPosition=" + blockPosition + ", editorData=" + editorData
                + ", powered=" + powered + ", waterlogged=" + waterlogged + ")";
    }
}
