// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundCustomChatCompletionsPacket(
        Action action, List<String> entries) implements Packet<PacketListener> {
    public enum Action {
        ADD,
        REMOVE,
        SET
    }
}
