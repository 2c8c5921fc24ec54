// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.configuration;

import java.util.List;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.packs.repository.KnownPack;

/**
 * Typed on the generic PacketListener here, while the game's version is typed on the server
 * configuration listener.
 */
public record ServerboundSelectKnownPacks(List<KnownPack> knownPacks) implements Packet<PacketListener> {
}
