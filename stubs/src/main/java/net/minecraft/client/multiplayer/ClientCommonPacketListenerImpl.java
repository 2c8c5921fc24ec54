// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.jspecify.annotations.Nullable;

public abstract class ClientCommonPacketListenerImpl implements PacketListener {
    protected final Minecraft minecraft;
    protected final Connection connection;
    protected final @Nullable ServerData serverData;
    protected boolean seenInsecureChatWarning;

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection, @Nullable ServerData serverData) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = serverData;
    }

    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        handleCustomPayload(packet.payload());
    }

    protected void handleCustomPayload(CustomPacketPayload payload) {
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
    }

}
