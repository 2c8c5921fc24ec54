// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

public class AnimateEntityPacket implements BedrockPacket {
    private String animation;
    private String nextState;
    private String stopExpression;
    private String controller;
    private float blendOutTime;
    private List<Long> runtimeEntityIds = new ArrayList<>();

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public String getNextState() {
        return nextState;
    }

    public void setNextState(String nextState) {
        this.nextState = nextState;
    }

    public String getStopExpression() {
        return stopExpression;
    }

    public void setStopExpression(String stopExpression) {
        this.stopExpression = stopExpression;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    public float getBlendOutTime() {
        return blendOutTime;
    }

    public void setBlendOutTime(float blendOutTime) {
        this.blendOutTime = blendOutTime;
    }

    public List<Long> getRuntimeEntityIds() {
        return runtimeEntityIds;
    }

    public void setRuntimeEntityIds(List<Long> runtimeEntityIds) {
        this.runtimeEntityIds = runtimeEntityIds;
    }

    @Override
    public String toString() {
        return "AnimateEntityPacket(animation=" + animation + ", nextState=" + nextState
                + ", stopExpression=" + stopExpression + ", controller=" + controller
                + ", blendOutTime=" + blendOutTime + ", runtimeEntityIds=" + runtimeEntityIds + ")";
    }
}
