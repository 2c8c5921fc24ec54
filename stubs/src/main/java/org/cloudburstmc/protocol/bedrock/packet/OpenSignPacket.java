// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;

/**
 * Equality here is by identity, unlike the library class, which compares fields.
 */
public class OpenSignPacket implements BedrockPacket {
    private Vector3i position;
    private boolean frontSide;

    public Vector3i getPosition() {
        return position;
    }

    public void setPosition(Vector3i position) {
        this.position = position;
    }

    public boolean isFrontSide() {
        return frontSide;
    }

    public void setFrontSide(boolean frontSide) {
        this.frontSide = frontSide;
    }

    @Override
    public String toString() {
        return "OpenSignPacket(position=" + position + ", frontSide=" + frontSide + ")";
    }
}
