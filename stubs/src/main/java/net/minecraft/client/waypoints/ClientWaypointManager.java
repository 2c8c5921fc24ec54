// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.waypoints;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.waypoints.TrackedWaypoint;

public class ClientWaypointManager {
    private final List<TrackedWaypoint> waypoints = new ArrayList<>();

    public void updateWaypoint(TrackedWaypoint waypoint) {
        if (!waypoints.contains(waypoint)) waypoints.add(waypoint);
    }

    public void untrackWaypoint(TrackedWaypoint waypoint) {
        waypoints.remove(waypoint);
    }

    public void forEachWaypoint(Entity source, Consumer<TrackedWaypoint> action) {
        waypoints.forEach(action);
    }
}
