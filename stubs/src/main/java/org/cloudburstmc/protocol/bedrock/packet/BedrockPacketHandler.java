// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

public interface BedrockPacketHandler {
    /**
     * This stub leaves handlePacket abstract, while the library makes it a default method that
     * dispatches to per-packet handle overloads.
     */
    PacketSignal handlePacket(BedrockPacket packet);

    default void onDisconnect(CharSequence reason) {
    }
}
