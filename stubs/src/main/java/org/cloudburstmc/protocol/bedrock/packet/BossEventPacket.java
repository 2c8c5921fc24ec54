// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class BossEventPacket implements BedrockPacket {
    private long bossUniqueEntityId;
    private Action action;
    private String title;
    private float healthPercentage;
    private int color;
    private int overlay;

    public long getBossUniqueEntityId() {
        return bossUniqueEntityId;
    }

    public void setBossUniqueEntityId(long bossUniqueEntityId) {
        this.bossUniqueEntityId = bossUniqueEntityId;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getHealthPercentage() {
        return healthPercentage;
    }

    public void setHealthPercentage(float healthPercentage) {
        this.healthPercentage = healthPercentage;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getOverlay() {
        return overlay;
    }

    public void setOverlay(int overlay) {
        this.overlay = overlay;
    }

    public enum Action {
        CREATE, REGISTER_PLAYER, REMOVE, UNREGISTER_PLAYER, UPDATE_PERCENTAGE, UPDATE_NAME,
        UPDATE_PROPERTIES, UPDATE_STYLE, QUERY
    }

    @Override
    public String toString() {
        return "BossEventPacket(bossUniqueEntityId=" + bossUniqueEntityId + ", action=" + action
                + ", title=" + title + ", healthPercentage=" + healthPercentage + ", color=" + color
                + ", overlay=" + overlay + ")";
    }
}
