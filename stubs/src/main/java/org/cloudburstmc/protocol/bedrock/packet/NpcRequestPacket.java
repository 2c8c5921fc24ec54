// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.NpcRequestType;

/**
 * This stub keeps identity equality, where the library class compares all fields, and overrides
 * neither handle nor getPacketType.
 */
public class NpcRequestPacket implements BedrockPacket {
    private long runtimeEntityId;
    private NpcRequestType requestType;
    private String command;
    private int actionType;
    private String sceneName;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public NpcRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(NpcRequestType requestType) {
        this.requestType = requestType;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    @Override
    public String toString() {
        return "NpcRequestPacket(runtimeEntityId=" + runtimeEntityId + ", requestType=" + requestType
                + ", command=" + command + ", actionType=" + actionType + ", sceneName=" + sceneName + ")";
    }
}
