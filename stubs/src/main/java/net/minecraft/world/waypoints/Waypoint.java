// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.waypoints;

import java.util.Optional;

public interface Waypoint {
    class Icon {
        public Optional<Integer> color = Optional.empty();

        public Icon() {
        }
    }
}
