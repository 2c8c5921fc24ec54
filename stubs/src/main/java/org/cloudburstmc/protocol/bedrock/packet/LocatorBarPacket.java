// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.cloudburstmc.protocol.bedrock.data.LocatorBarWaypoint;

/**
 * This stub defines no equals or hashCode for the packet or for Payload, so equal waypoint lists
 * compare by identity, unlike the field-based equality of the library class.
 */
public class LocatorBarPacket implements BedrockPacket {
    private List<Payload> waypoints = new ArrayList<>();

    public List<Payload> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<Payload> waypoints) {
        this.waypoints = waypoints;
    }

    public static class Payload {
        private UUID groupHandle;
        private LocatorBarWaypoint waypoint;
        private Action actionFlag;

        public UUID getGroupHandle() {
            return groupHandle;
        }

        public void setGroupHandle(UUID groupHandle) {
            this.groupHandle = groupHandle;
        }

        public LocatorBarWaypoint getWaypoint() {
            return waypoint;
        }

        public void setWaypoint(LocatorBarWaypoint waypoint) {
            this.waypoint = waypoint;
        }

        public Action getActionFlag() {
            return actionFlag;
        }

        public void setActionFlag(Action actionFlag) {
            this.actionFlag = actionFlag;
        }

        @Override
        public String toString() {
            return "Payload(groupHandle=" + groupHandle + ", waypoint=" + waypoint
                    + ", actionFlag=" + actionFlag + ")";
        }
    }

    public enum Action {
        NONE, ADD, REMOVE, UPDATE
    }

    @Override
    public String toString() {
        return "LocatorBarPacket(waypoints=" + waypoints + ")";
    }
}
