// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.configuration;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;

public final class ConfigurationProtocols {
    /**
     * Ids here are list positions from 0 over eight packets; Minecraft's configuration protocol
     * has more, so real ids may differ.
     */
    public static final ProtocolInfo.Unbound<PacketListener, FriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            new ProtocolInfo.Unbound<>(List.of(
                    PacketType.of(ClientboundFinishConfigurationPacket.class),
                    PacketType.of(ClientboundRegistryDataPacket.class),
                    PacketType.of(ClientboundSelectKnownPacks.class),
                    PacketType.of(ClientboundUpdateEnabledFeaturesPacket.class),
                    PacketType.of(ClientboundCustomPayloadPacket.class),
                    PacketType.of(ClientboundPingPacket.class),
                    PacketType.of(ClientboundTransferPacket.class),
                    PacketType.of(ClientboundUpdateTagsPacket.class)));
    public static final ProtocolInfo<PacketListener> CLIENTBOUND = ProtocolInfo.of(CLIENTBOUND_TEMPLATE.details());

    private ConfigurationProtocols() {
    }
}
