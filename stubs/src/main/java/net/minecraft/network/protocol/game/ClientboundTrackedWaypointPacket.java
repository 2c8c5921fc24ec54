// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.core.Vec3i;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.waypoints.Waypoint;

/**
 * Keeps the id, icon and position as flat fields, left null on removal, unlike the game's, which
 * wraps them in one waypoint object.
 */
public record ClientboundTrackedWaypointPacket(
        Operation operation, UUID id, Waypoint.Icon icon, Vec3i position) implements Packet<PacketListener> {
    public static ClientboundTrackedWaypointPacket removeWaypoint(UUID id) {
        return new ClientboundTrackedWaypointPacket(Operation.UNTRACK, id, null, null);
    }

    public static ClientboundTrackedWaypointPacket addWaypointPosition(UUID id, Waypoint.Icon icon, Vec3i position) {
        return new ClientboundTrackedWaypointPacket(Operation.TRACK, id, icon, position);
    }

    public static ClientboundTrackedWaypointPacket updateWaypointPosition(UUID id, Waypoint.Icon icon, Vec3i position) {
        return new ClientboundTrackedWaypointPacket(Operation.UPDATE, id, icon, position);
    }

    public enum Operation {
        TRACK,
        UNTRACK,
        UPDATE
    }
}
