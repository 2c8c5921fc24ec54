// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class VirtualContainerClosePacket implements BedrockPacket {
    private long sessionId;
    private Kind kind;
    private Cause cause;

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public Cause getCause() {
        return cause;
    }

    public void setCause(Cause cause) {
        this.cause = cause;
    }

    public enum Kind {
        REQUEST, CONFIRMED, CLOSED
    }

    public enum Cause {
        USER_CLOSED, SERVER_REQUESTED, UI_CREATION_FAILED
    }

    @Override
    public String toString() {
        return "VirtualContainerClosePacket(sessionId=" + sessionId + ", kind=" + kind + ", cause=" + cause
                + ")";
    }
}
