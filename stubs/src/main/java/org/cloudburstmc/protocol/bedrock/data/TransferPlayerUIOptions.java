// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public class TransferPlayerUIOptions {
    private final Boolean titleVisible;
    private final String titleText;
    private final Boolean bodyVisible;
    private final String bodyText;
    private final Boolean cancelButtonVisible;
    private final String cancelButtonText;
    private final Float cancelButtonDelaySeconds;

    public TransferPlayerUIOptions(Boolean titleVisible, String titleText, Boolean bodyVisible, String bodyText, Boolean cancelButtonVisible, String cancelButtonText, Float cancelButtonDelaySeconds) {
        this.titleVisible = titleVisible;
        this.titleText = titleText;
        this.bodyVisible = bodyVisible;
        this.bodyText = bodyText;
        this.cancelButtonVisible = cancelButtonVisible;
        this.cancelButtonText = cancelButtonText;
        this.cancelButtonDelaySeconds = cancelButtonDelaySeconds;
    }

    public Boolean getTitleVisible() {
        return titleVisible;
    }

    public String getTitleText() {
        return titleText;
    }

    public Boolean getBodyVisible() {
        return bodyVisible;
    }

    public String getBodyText() {
        return bodyText;
    }

    public Boolean getCancelButtonVisible() {
        return cancelButtonVisible;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public Float getCancelButtonDelaySeconds() {
        return cancelButtonDelaySeconds;
    }
}
