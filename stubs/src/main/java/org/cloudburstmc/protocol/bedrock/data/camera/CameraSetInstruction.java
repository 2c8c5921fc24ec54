// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.camera;

import org.cloudburstmc.protocol.common.NamedDefinition;
import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;

public class CameraSetInstruction {
    private final NamedDefinition preset;
    private final EaseData ease;
    private final Vector3f pos;
    private final Vector2f rot;
    private final Vector3f facing;
    private final Vector2f viewOffset;
    private final Vector3f entityOffset;

    public CameraSetInstruction(NamedDefinition preset, EaseData ease, Vector3f pos, Vector2f rot, Vector3f facing, Vector2f viewOffset, Vector3f entityOffset) {
        this.preset = preset;
        this.ease = ease;
        this.pos = pos;
        this.rot = rot;
        this.facing = facing;
        this.viewOffset = viewOffset;
        this.entityOffset = entityOffset;
    }

    public NamedDefinition getPreset() {
        return preset;
    }

    public EaseData getEase() {
        return ease;
    }

    public Vector3f getPos() {
        return pos;
    }

    public Vector2f getRot() {
        return rot;
    }

    public Vector3f getFacing() {
        return facing;
    }

    public Vector2f getViewOffset() {
        return viewOffset;
    }

    public Vector3f getEntityOffset() {
        return entityOffset;
    }

    public static final class EaseData {
        private final CameraEase easeType;
        private final float time;

        public EaseData(CameraEase easeType, float time) {
            this.easeType = easeType;
            this.time = time;
        }

        public CameraEase getEaseType() {
            return easeType;
        }

        public float getTime() {
            return time;
        }
    }
}
