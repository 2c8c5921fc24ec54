// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public final class GamePacketTypes {
    public static final PacketType<ClientboundBundlePacket> CLIENTBOUND_BUNDLE =
            new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("bundle"));
    /**
     * In this stub the delimiter type is typed with ClientboundBundlePacket, unlike the game,
     * where it is typed with ClientboundBundleDelimiterPacket.
     */
    public static final PacketType<ClientboundBundlePacket> CLIENTBOUND_BUNDLE_DELIMITER =
            new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("bundle_delimiter"));

    private GamePacketTypes() {
    }
}
