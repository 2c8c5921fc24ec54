// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerCommandPacket implements Packet<PacketListener> {
    private final int id;
    private final Action action;
    private final int data;

    public ServerboundPlayerCommandPacket(int id, Action action, int data) {
        this.id = id;
        this.action = action;
        this.data = data;
    }

    /**
     * Only the action has a getter; the game's packet also exposes getId and getData.
     */
    public Action getAction() {
        return action;
    }

    public enum Action {
        STOP_SLEEPING,
        START_SPRINTING,
        STOP_SPRINTING,
        START_RIDING_JUMP,
        STOP_RIDING_JUMP,
        OPEN_INVENTORY,
        START_FALL_FLYING
    }
}
