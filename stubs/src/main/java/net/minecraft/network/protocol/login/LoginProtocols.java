// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.login;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketType;

public final class LoginProtocols {
    public static final ProtocolInfo.Unbound<PacketListener, FriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            new ProtocolInfo.Unbound<>(List.of(PacketType.of(ClientboundLoginFinishedPacket.class)));
    public static final ProtocolInfo<PacketListener> CLIENTBOUND = ProtocolInfo.of(CLIENTBOUND_TEMPLATE.details());
    /**
     * Only these packet types are registered, while the game's login protocols also list
     * encryption, compression, custom query, cookie and disconnect packets.
     */
    public static final ProtocolInfo<PacketListener> SERVERBOUND = ProtocolInfo.of(
            new ProtocolInfo.Unbound<PacketListener, FriendlyByteBuf>(List.of(
                    PacketType.of(ServerboundHelloPacket.class),
                    PacketType.of(ServerboundLoginAcknowledgedPacket.class))).details());

    private LoginProtocols() {
    }
}
