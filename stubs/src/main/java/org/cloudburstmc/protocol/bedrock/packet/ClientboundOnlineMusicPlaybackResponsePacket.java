// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class ClientboundOnlineMusicPlaybackResponsePacket implements BedrockPacket {
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ClientboundOnlineMusicPlaybackResponsePacket(state=" + state + ")";
    }
}
