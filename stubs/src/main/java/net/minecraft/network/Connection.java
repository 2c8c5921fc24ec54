// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.local.LocalChannel;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;

/** Plain: keeps its listener and channel; sending writes the packet object to the channel; a disconnect tells the listener. */
public class Connection {
    private final PacketFlow receiving;
    private volatile PacketListener packetListener;
    private volatile Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public void configurePacketHandler(ChannelPipeline pipeline) {
        this.channel = pipeline.channel();
    }

    public void initiateServerboundPlayConnection(String host, int port, ProtocolInfo<?> outbound,
            ProtocolInfo<?> inbound, PacketListener listener, boolean transfer) {
        // Outbound, inbound and transfer are ignored here; Minecraft switches the pipeline to
        // those protocols.
        this.packetListener = listener;
        send(new ClientIntentionPacket(SharedConstants.getCurrentVersion().protocolVersion(), host, port));
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public void send(Packet<?> packet) {
        Channel c = channel;
        if (c != null && c.isOpen()) c.writeAndFlush(packet);
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    public boolean isMemoryConnection() {
        return channel instanceof LocalChannel;
    }

    public void disconnect(Component reason) {
        Channel c = channel;
        if (c != null && c.isOpen()) {
            c.close();
            PacketListener listener = packetListener;
            // Told at once here; Minecraft calls onDisconnect later, from its tick.
            if (listener != null) listener.onDisconnect(new DisconnectionDetails(reason));
        }
    }
}
