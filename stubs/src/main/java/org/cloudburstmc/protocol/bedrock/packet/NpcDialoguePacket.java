// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Unlike the library class, this stub has no field-based equals or hashCode and overrides neither
 * handle nor getPacketType.
 */
public class NpcDialoguePacket implements BedrockPacket {
    private long uniqueEntityId;
    private Action action;
    private String dialogue;
    private String sceneName;
    private String npcName;
    private String actionJson;

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }

    public void setUniqueEntityId(long uniqueEntityId) {
        this.uniqueEntityId = uniqueEntityId;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getDialogue() {
        return dialogue;
    }

    public void setDialogue(String dialogue) {
        this.dialogue = dialogue;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getNpcName() {
        return npcName;
    }

    public void setNpcName(String npcName) {
        this.npcName = npcName;
    }

    public String getActionJson() {
        return actionJson;
    }

    public void setActionJson(String actionJson) {
        this.actionJson = actionJson;
    }

    public enum Action {
        OPEN, CLOSE
    }

    @Override
    public String toString() {
        return "NpcDialoguePacket(uniqueEntityId=" + uniqueEntityId + ", action=" + action
                + ", dialogue=" + dialogue + ", sceneName=" + sceneName + ", npcName=" + npcName
                + ", actionJson=" + actionJson + ")";
    }
}
