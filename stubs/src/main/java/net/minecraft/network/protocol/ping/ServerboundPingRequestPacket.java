// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.ping;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public class ServerboundPingRequestPacket implements Packet<PacketListener> {
    private final long time;

    public ServerboundPingRequestPacket(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
