// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public class MapDecoration {
    private final int image;
    private final int rotation;
    private final int xOffset;
    private final int yOffset;
    private final String label;
    private final int color;

    public MapDecoration(int image, int rotation, int xOffset, int yOffset, String label, int color) {
        this.image = image;
        this.rotation = rotation;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.label = label;
        this.color = color;
    }

    public int getImage() {
        return image;
    }

    public int getRotation() {
        return rotation;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }
}
