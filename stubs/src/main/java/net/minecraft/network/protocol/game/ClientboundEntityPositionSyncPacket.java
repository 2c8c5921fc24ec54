// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionPath;

public record ClientboundEntityPositionSyncPacket(
        int id, PositionPath path, float yRot, float xRot, boolean onGround) implements Packet<PacketListener> {
}
