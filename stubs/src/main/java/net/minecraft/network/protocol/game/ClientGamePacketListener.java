// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Declares no handler methods here, unlike the game's interface, which has one handler per
 * clientbound play packet.
 */
public interface ClientGamePacketListener extends PacketListener {
}
