// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class ClientboundDataDrivenUIShowScreenPacket implements BedrockPacket {
    private String screenId;
    private int formId;

    public String getScreenId() {
        return screenId;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    @Override
    public String toString() {
        return "ClientboundDataDrivenUIShowScreenPacket(screenId=" + screenId + ", formId=" + formId + ")";
    }
}
