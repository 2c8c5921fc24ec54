// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.auth.AuthPayload;

/**
 * Unlike the library class, this stub keeps identity equality and overrides neither handle nor
 * getPacketType.
 */
public class LoginPacket implements BedrockPacket {
    private int protocolVersion;
    private AuthPayload authPayload;
    private String clientJwt;

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public AuthPayload getAuthPayload() {
        return authPayload;
    }

    public void setAuthPayload(AuthPayload authPayload) {
        this.authPayload = authPayload;
    }

    public String getClientJwt() {
        return clientJwt;
    }

    public void setClientJwt(String clientJwt) {
        this.clientJwt = clientJwt;
    }

    @Override
    public String toString() {
        return "LoginPacket(protocolVersion=" + protocolVersion + ", authPayload=" + authPayload
                + ", clientJwt=" + clientJwt + ")";
    }
}
