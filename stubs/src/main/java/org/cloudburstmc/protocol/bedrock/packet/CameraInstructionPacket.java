// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.camera.CameraAttachToEntityInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraFadeInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraFovInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraSetInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraSplineInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraTargetInstruction;
import org.cloudburstmc.protocol.common.util.OptionalBoolean;

public class CameraInstructionPacket implements BedrockPacket {
    private CameraSetInstruction setInstruction;
    private OptionalBoolean clear;
    private CameraFadeInstruction fadeInstruction;
    private CameraTargetInstruction targetInstruction;
    private OptionalBoolean removeTarget;
    private CameraFovInstruction fovInstruction;
    private CameraSplineInstruction splineInstruction;
    private CameraAttachToEntityInstruction attachInstruction;
    private OptionalBoolean detachFromEntity;

    public CameraSetInstruction getSetInstruction() {
        return setInstruction;
    }

    public void setSetInstruction(CameraSetInstruction setInstruction) {
        this.setInstruction = setInstruction;
    }

    public OptionalBoolean getClear() {
        return clear;
    }

    public void setClear(OptionalBoolean clear) {
        this.clear = clear;
    }

    public CameraFadeInstruction getFadeInstruction() {
        return fadeInstruction;
    }

    public void setFadeInstruction(CameraFadeInstruction fadeInstruction) {
        this.fadeInstruction = fadeInstruction;
    }

    public CameraTargetInstruction getTargetInstruction() {
        return targetInstruction;
    }

    public void setTargetInstruction(CameraTargetInstruction targetInstruction) {
        this.targetInstruction = targetInstruction;
    }

    public OptionalBoolean getRemoveTarget() {
        return removeTarget;
    }

    public void setRemoveTarget(OptionalBoolean removeTarget) {
        this.removeTarget = removeTarget;
    }

    public CameraFovInstruction getFovInstruction() {
        return fovInstruction;
    }

    public void setFovInstruction(CameraFovInstruction fovInstruction) {
        this.fovInstruction = fovInstruction;
    }

    public CameraSplineInstruction getSplineInstruction() {
        return splineInstruction;
    }

    public void setSplineInstruction(CameraSplineInstruction splineInstruction) {
        this.splineInstruction = splineInstruction;
    }

    public CameraAttachToEntityInstruction getAttachInstruction() {
        return attachInstruction;
    }

    public void setAttachInstruction(CameraAttachToEntityInstruction attachInstruction) {
        this.attachInstruction = attachInstruction;
    }

    public OptionalBoolean getDetachFromEntity() {
        return detachFromEntity;
    }

    public void setDetachFromEntity(OptionalBoolean detachFromEntity) {
        this.detachFromEntity = detachFromEntity;
    }

    @Override
    public String toString() {
        return "CameraInstructionPacket(setInstruction=" + setInstruction + ", clear=" + clear
                + ", fadeInstruction=" + fadeInstruction + ", targetInstruction=" + targetInstruction
                + ", removeTarget=" + removeTarget + ", fovInstruction=" + fovInstruction
                + ", splineInstruction=" + splineInstruction + ", attachInstruction=" + attachInstruction
                + ", detachFromEntity=" + detachFromEntity + ")";
    }
}
