// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * isTerminal() stays false here; Minecraft's returns true.
 */
public record ClientboundFinishConfigurationPacket() implements Packet<PacketListener> {
    public static final ClientboundFinishConfigurationPacket INSTANCE = new ClientboundFinishConfigurationPacket();
}
