// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class ServerSettingsResponsePacket implements BedrockPacket {
    private int formId;
    private String formData;

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getFormData() {
        return formData;
    }

    public void setFormData(String formData) {
        this.formData = formData;
    }

    @Override
    public String toString() {
        return "ServerSettingsResponsePacket(formId=" + formId + ", formData=" + formData + ")";
    }
}
