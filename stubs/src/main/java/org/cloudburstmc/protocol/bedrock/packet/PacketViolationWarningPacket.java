// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Unlike the library class, this stub has no field-based equals and overrides neither handle nor
 * getPacketType.
 */
public class PacketViolationWarningPacket implements BedrockPacket {
    private Type type;
    private Severity severity;
    private int packetCauseId;
    private String context;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public int getPacketCauseId() {
        return packetCauseId;
    }

    public void setPacketCauseId(int packetCauseId) {
        this.packetCauseId = packetCauseId;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public enum Type {
        UNKNOWN, MALFORMED_PACKET
    }

    public enum Severity {
        UNKNOWN, WARNING, FINAL_WARNING, TERMINATING_CONNECTION
    }

    @Override
    public String toString() {
        return "PacketViolationWarningPacket(type=" + type + ", severity=" + severity
                + ", packetCauseId=" + packetCauseId + ", context=" + context + ")";
    }
}
