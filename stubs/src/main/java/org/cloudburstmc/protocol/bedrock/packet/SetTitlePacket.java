// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Lacks the library packet's xuid and platform online id fields.
 */
public class SetTitlePacket implements BedrockPacket {
    private Type type;
    private String text;
    private int fadeInTime;
    private int stayTime;
    private int fadeOutTime;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFadeInTime() {
        return fadeInTime;
    }

    public void setFadeInTime(int fadeInTime) {
        this.fadeInTime = fadeInTime;
    }

    public int getStayTime() {
        return stayTime;
    }

    public void setStayTime(int stayTime) {
        this.stayTime = stayTime;
    }

    public int getFadeOutTime() {
        return fadeOutTime;
    }

    public void setFadeOutTime(int fadeOutTime) {
        this.fadeOutTime = fadeOutTime;
    }

    public enum Type {
        CLEAR, RESET, TITLE, SUBTITLE, ACTIONBAR, TIMES, TITLE_JSON, SUBTITLE_JSON, ACTIONBAR_JSON
    }

    @Override
    public String toString() {
        return "SetTitlePacket(type=" + type + ", text=" + text + ", fadeInTime=" + fadeInTime
                + ", stayTime=" + stayTime + ", fadeOutTime=" + fadeOutTime + ")";
    }
}
