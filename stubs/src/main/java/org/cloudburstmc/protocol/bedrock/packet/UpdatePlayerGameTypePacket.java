// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.GameType;

public class UpdatePlayerGameTypePacket implements BedrockPacket {
    private GameType gameType;
    private long entityId;
    private long tick;

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    @Override
    public String toString() {
        return "UpdatePlayerGameTypePacket(gameType=" + gameType + ", entityId=" + entityId + ", tick=" + tick
                + ")";
    }
}
