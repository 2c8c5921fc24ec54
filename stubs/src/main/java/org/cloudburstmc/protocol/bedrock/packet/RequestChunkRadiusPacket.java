// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Packets compare by identity here, unlike the library's field-based equals.
 */
public class RequestChunkRadiusPacket implements BedrockPacket {
    private int radius;
    private int maxRadius;

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getMaxRadius() {
        return maxRadius;
    }

    public void setMaxRadius(int maxRadius) {
        this.maxRadius = maxRadius;
    }

    @Override
    public String toString() {
        return "RequestChunkRadiusPacket(radius=" + radius + ", maxRadius=" + maxRadius + ")";
    }
}
