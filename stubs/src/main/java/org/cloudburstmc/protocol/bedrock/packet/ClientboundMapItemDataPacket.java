// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.MapDecoration;

public class ClientboundMapItemDataPacket implements BedrockPacket {
    private long uniqueMapId;
    private int dimensionId;
    private boolean locked;
    private Vector3i origin;
    private Integer scale;
    private Integer width;
    private Integer height;
    private Integer xOffset;
    private Integer yOffset;
    private int[] colors;
    private List<MapDecoration> decorations = new ArrayList<>();

    public long getUniqueMapId() {
        return uniqueMapId;
    }

    public void setUniqueMapId(long uniqueMapId) {
        this.uniqueMapId = uniqueMapId;
    }

    public int getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(int dimensionId) {
        this.dimensionId = dimensionId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Vector3i getOrigin() {
        return origin;
    }

    public void setOrigin(Vector3i origin) {
        this.origin = origin;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getXOffset() {
        return xOffset;
    }

    public void setXOffset(Integer xOffset) {
        this.xOffset = xOffset;
    }

    public Integer getYOffset() {
        return yOffset;
    }

    public void setYOffset(Integer yOffset) {
        this.yOffset = yOffset;
    }

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public List<MapDecoration> getDecorations() {
        return decorations;
    }

    public void setDecorations(List<MapDecoration> decorations) {
        this.decorations = decorations;
    }

    @Override
    public String toString() {
        return "ClientboundMapItemDataPacket(uniqueMapId=" + uniqueMapId + ", dimensionId=" + dimensionId
                + ", locked=" + locked + ", origin=" + origin + ", scale=" + scale + ", width=" + width
                + ", height=" + height + ", xOffset=" + xOffset + ", yOffset=" + yOffset
                + ", decorations=" + decorations + ")";
    }
}
