// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacketHandler;

/** One (sub-)client on a peer: hands received packets to its handler. */
public class BedrockClientSession {
    private final BedrockPeer peer;
    private final int subClientId;
    private volatile BedrockPacketHandler packetHandler;
    private volatile boolean closed;

    public BedrockClientSession(BedrockPeer peer, int subClientId) {
        this.peer = peer;
        this.subClientId = subClientId;
    }

    public BedrockPeer getPeer() {
        return peer;
    }

    public void setCodec(BedrockCodec codec) {
        peer.setCodec(codec);
    }

    public void setPacketHandler(BedrockPacketHandler packetHandler) {
        this.packetHandler = packetHandler;
    }

    /** Closes the connection; the handler hears of it when the channel goes down. */
    public void disconnect() {
        // Only closes the channel; the library's session first sends a DisconnectPacket to the
        // server.
        peer.close();
    }

    void onPacket(BedrockPacket packet) {
        BedrockPacketHandler handler = packetHandler;
        if (handler != null && !closed) {
            handler.handlePacket(packet);
        }
    }

    void onDisconnect(String reason) {
        if (closed) {
            return;
        }
        closed = true;
        BedrockPacketHandler handler = packetHandler;
        if (handler != null) {
            handler.onDisconnect(reason);
        }
    }
}
