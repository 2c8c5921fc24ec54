// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.common;

import java.util.UUID;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ServerboundResourcePackPacket(UUID id, Action action) implements Packet<PacketListener> {
    public enum Action {
        SUCCESSFULLY_LOADED,
        DECLINED,
        FAILED_DOWNLOAD,
        ACCEPTED,
        DOWNLOADED,
        INVALID_URL,
        FAILED_RELOAD,
        DISCARDED
    }
}
