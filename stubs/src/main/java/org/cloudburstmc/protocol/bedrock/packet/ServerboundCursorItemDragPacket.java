// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class ServerboundCursorItemDragPacket implements BedrockPacket {
    private State state;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public enum State {
        START, STOP
    }

    @Override
    public String toString() {
        return "ServerboundCursorItemDragPacket(state=" + state + ")";
    }
}
