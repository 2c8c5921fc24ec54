// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public class ClientboundPingPacket implements Packet<PacketListener> {
    private final int id;

    public ClientboundPingPacket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
