// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.waypoints;

import java.util.UUID;
import net.minecraft.core.Vec3i;

/** A waypoint known to the client: its id, icon and, for a positioned one, its block position. */
public class TrackedWaypoint implements Waypoint {
    private final UUID id;
    private final Waypoint.Icon icon;
    private final Vec3i position;

    protected TrackedWaypoint(UUID id, Waypoint.Icon icon, Vec3i position) {
        this.id = id;
        this.icon = icon;
        this.position = position;
    }

    public static TrackedWaypoint setPosition(UUID id, Waypoint.Icon icon, Vec3i position) {
        return new TrackedWaypoint(id, icon, position);
    }

    public UUID id() {
        return id;
    }

    public Waypoint.Icon icon() {
        return icon;
    }

    public Vec3i position() {
        return position;
    }
}
