// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Equality is by identity, unlike the library's Lombok equals.
 */
public class RequestNetworkSettingsPacket implements BedrockPacket {
    private int protocolVersion;

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public String toString() {
        return "RequestNetworkSettingsPacket(protocolVersion=" + protocolVersion + ")";
    }
}
