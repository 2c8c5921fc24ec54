// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Uses identity equality, unlike the library's field-by-field equals.
 */
public class ShowCreditsPacket implements BedrockPacket {
    private long runtimeEntityId;
    private Status status;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public enum Status {
        START_CREDITS, END_CREDITS
    }

    @Override
    public String toString() {
        return "ShowCreditsPacket(runtimeEntityId=" + runtimeEntityId + ", status=" + status + ")";
    }
}
