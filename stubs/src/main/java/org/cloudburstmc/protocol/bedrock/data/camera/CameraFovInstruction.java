// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.camera;

public class CameraFovInstruction {
    private final float fov;
    private final float easeTime;
    private final CameraEase easeType;
    private final boolean clear;

    public CameraFovInstruction(float fov, float easeTime, CameraEase easeType, boolean clear) {
        this.fov = fov;
        this.easeTime = easeTime;
        this.easeType = easeType;
        this.clear = clear;
    }

    public float getFov() {
        return fov;
    }

    public float getEaseTime() {
        return easeTime;
    }

    public CameraEase getEaseType() {
        return easeType;
    }

    public boolean isClear() {
        return clear;
    }
}
