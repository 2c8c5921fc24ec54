// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Packets compare by identity here, while the library's Lombok-generated equals compares their
 * fields.
 */
public class PlayStatusPacket implements BedrockPacket {
    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public enum Status {
        LOGIN_SUCCESS, LOGIN_FAILED_CLIENT_OLD, LOGIN_FAILED_SERVER_OLD, PLAYER_SPAWN,
        LOGIN_FAILED_INVALID_TENANT, LOGIN_FAILED_EDITION_MISMATCH_EDU_TO_VANILLA,
        LOGIN_FAILED_EDITION_MISMATCH_VANILLA_TO_EDU, FAILED_SERVER_FULL_SUB_CLIENT,
        EDITOR_TO_VANILLA_MISMATCH, VANILLA_TO_EDITOR_MISMATCH
    }

    @Override
    public String toString() {
        return "PlayStatusPacket(status=" + status + ")";
    }
}
