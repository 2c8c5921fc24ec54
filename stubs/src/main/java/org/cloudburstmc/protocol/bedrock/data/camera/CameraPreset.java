// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.camera;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;

public class CameraPreset {
    private final String identifier;
    private final String parentPreset;
    private final Vector3f pos;
    private final Float yaw;
    private final Float pitch;
    private final Vector2f viewOffset;
    private final Vector3f entityOffset;
    private final Float radius;
    private final Vector2f horizontalRotationLimit;
    private final Vector2f verticalRotationLimit;
    private final Vector2f startingRotation;

    public CameraPreset(String identifier, String parentPreset, Vector3f pos, Float yaw, Float pitch, Vector2f viewOffset, Vector3f entityOffset, Float radius, Vector2f horizontalRotationLimit, Vector2f verticalRotationLimit, Vector2f startingRotation) {
        this.identifier = identifier;
        this.parentPreset = parentPreset;
        this.pos = pos;
        this.yaw = yaw;
        this.pitch = pitch;
        this.viewOffset = viewOffset;
        this.entityOffset = entityOffset;
        this.radius = radius;
        this.horizontalRotationLimit = horizontalRotationLimit;
        this.verticalRotationLimit = verticalRotationLimit;
        this.startingRotation = startingRotation;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getParentPreset() {
        return parentPreset;
    }

    public Vector3f getPos() {
        return pos;
    }

    public Float getYaw() {
        return yaw;
    }

    public Float getPitch() {
        return pitch;
    }

    public Vector2f getViewOffset() {
        return viewOffset;
    }

    public Vector3f getEntityOffset() {
        return entityOffset;
    }

    public Float getRadius() {
        return radius;
    }

    public Vector2f getHorizontalRotationLimit() {
        return horizontalRotationLimit;
    }

    public Vector2f getVerticalRotationLimit() {
        return verticalRotationLimit;
    }

    public Vector2f getStartingRotation() {
        return startingRotation;
    }
}
