// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class ServerboundDataDrivenScreenClosedPacket implements BedrockPacket {
    private int formId;
    private CloseReason closeReason;

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }

    public void setCloseReason(CloseReason closeReason) {
        this.closeReason = closeReason;
    }

    public enum CloseReason {
        PROGRAMMATIC_CLOSE, PROGRAMMATIC_CLOSE_ALL, CLIENT_CANCELED, USER_BUSY, INVALID_FORM
    }

    @Override
    public String toString() {
        return "ServerboundDataDrivenScreenClosedPacket(formId=" + formId + ", closeReason=" + closeReason
                + ")";
    }
}
