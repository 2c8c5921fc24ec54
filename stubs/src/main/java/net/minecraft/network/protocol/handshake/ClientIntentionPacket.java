// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.handshake;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Lacks the game's ClientIntent intention component.
 */
public record ClientIntentionPacket(int protocolVersion, String hostName, int port) implements Packet<PacketListener> {
}
