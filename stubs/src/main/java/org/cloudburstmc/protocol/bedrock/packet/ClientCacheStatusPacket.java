// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Unlike the library class, equals here uses identity, not the flag.
 */
public class ClientCacheStatusPacket implements BedrockPacket {
    private boolean supported;

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    @Override
    public String toString() {
        return "ClientCacheStatusPacket(supported=" + supported + ")";
    }
}
