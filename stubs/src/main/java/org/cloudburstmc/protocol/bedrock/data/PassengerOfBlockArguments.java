// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;

public class PassengerOfBlockArguments {
    private final Vector3i blockPos;
    private final Vector3f offset;
    private final float rotation;
    private final EmoteType emoteType;

    public PassengerOfBlockArguments(Vector3i blockPos, Vector3f offset, float rotation, EmoteType emoteType) {
        this.blockPos = blockPos;
        this.offset = offset;
        this.rotation = rotation;
        this.emoteType = emoteType;
    }

    public Vector3i getBlockPos() {
        return blockPos;
    }

    public Vector3f getOffset() {
        return offset;
    }

    public float getRotation() {
        return rotation;
    }

    public EmoteType getEmoteType() {
        return emoteType;
    }

    public enum EmoteType {
        RIDING, SITTING, LAYING
    }
}
