// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Unlike the library class, equals and hashCode here use identity, not field values.
 */
public class ChunkRadiusUpdatedPacket implements BedrockPacket {
    private int radius;

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public String toString() {
        return "ChunkRadiusUpdatedPacket(radius=" + radius + ")";
    }
}
