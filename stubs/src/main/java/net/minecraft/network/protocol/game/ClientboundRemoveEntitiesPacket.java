// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(IntList entityIds) implements Packet<PacketListener> {
    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this(new IntArrayList(entityIds));
    }
}
