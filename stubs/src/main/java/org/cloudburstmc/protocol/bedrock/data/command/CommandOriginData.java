// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

import java.util.*;

public class CommandOriginData {
    private final CommandOriginType origin;
    private final UUID uuid;
    private final String requestId;
    private final long playerId;

    public CommandOriginData(CommandOriginType origin, UUID uuid, String requestId, long playerId) {
        this.origin = origin;
        this.uuid = uuid;
        this.requestId = requestId;
        this.playerId = playerId;
    }

    public CommandOriginType getOrigin() {
        return origin;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getPlayerId() {
        return playerId;
    }
}
