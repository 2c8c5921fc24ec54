// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.CameraShakeAction;
import org.cloudburstmc.protocol.bedrock.data.CameraShakeType;

public class CameraShakePacket implements BedrockPacket {
    private float intensity;
    private float duration;
    private CameraShakeType shakeType;
    private CameraShakeAction shakeAction;

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public CameraShakeType getShakeType() {
        return shakeType;
    }

    public void setShakeType(CameraShakeType shakeType) {
        this.shakeType = shakeType;
    }

    public CameraShakeAction getShakeAction() {
        return shakeAction;
    }

    public void setShakeAction(CameraShakeAction shakeAction) {
        this.shakeAction = shakeAction;
    }

    @Override
    public String toString() {
        return "CameraShakePacket(intensity=" + intensity + ", duration=" + duration
                + ", shakeType=" + shakeType + ", shakeAction=" + shakeAction + ")";
    }
}
