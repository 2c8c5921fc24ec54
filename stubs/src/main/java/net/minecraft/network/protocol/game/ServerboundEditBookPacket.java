// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ServerboundEditBookPacket(
        int slot, List<String> pages, Optional<String> title) implements Packet<PacketListener> {
}
