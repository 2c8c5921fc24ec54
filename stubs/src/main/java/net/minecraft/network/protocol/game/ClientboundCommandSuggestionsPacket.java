// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.suggestion.Suggestions;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundCommandSuggestionsPacket(int id, Suggestions suggestions) implements Packet<PacketListener> {
}
