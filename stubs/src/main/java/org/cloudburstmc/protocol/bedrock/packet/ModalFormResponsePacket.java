// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.Optional;
import org.cloudburstmc.protocol.bedrock.data.ModalFormCancelReason;

/**
 * This stub keeps identity equality, where the library class compares form id, data and cancel
 * reason.
 */
public class ModalFormResponsePacket implements BedrockPacket {
    private int formId;
    private String formData;
    private Optional<ModalFormCancelReason> cancelReason = Optional.empty();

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

    public Optional<ModalFormCancelReason> getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(Optional<ModalFormCancelReason> cancelReason) {
        this.cancelReason = cancelReason;
    }

    @Override
    public String toString() {
        return "ModalFormResponsePacket(formId=" + formId + ", formData=" + formData
                + ", cancelReason=" + cancelReason + ")";
    }
}
