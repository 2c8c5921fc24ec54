// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(
        int id, UUID uuid, double x, double y, double z, float xRot, float yRot, EntityType<?> entityType, int data,
        Vec3 deltaMovement, double yHeadRot) implements Packet<PacketListener> {
}
