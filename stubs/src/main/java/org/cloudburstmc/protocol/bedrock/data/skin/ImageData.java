// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.skin;

import java.util.*;

public class ImageData {
    private final int width;
    private final int height;
    private final byte[] image;

    public ImageData(int width, int height, byte[] image) {
        this.width = width;
        this.height = height;
        this.image = image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getImage() {
        return image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageData other)) return false;
        return width == other.width && height == other.height && Objects.deepEquals(image, other.image);
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height, Arrays.hashCode(image));
    }

    @Override
    public String toString() {
        return "ImageData(" + "width=" + width + ", " + "height=" + height + ", " + "image=" + Arrays.toString(image) + ")";
    }
}
