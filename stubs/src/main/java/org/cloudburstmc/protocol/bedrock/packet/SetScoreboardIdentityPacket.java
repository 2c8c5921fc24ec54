// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

public class SetScoreboardIdentityPacket implements BedrockPacket {
    private Action action;
    private List<Entry> entries = new ArrayList<>();

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    /**
     * Mutable with setters here, while the library's Entry is an immutable value.
     */
    public static class Entry {
        private long scoreboardId;
        private long playerId;

        public long getScoreboardId() {
            return scoreboardId;
        }

        public void setScoreboardId(long scoreboardId) {
            this.scoreboardId = scoreboardId;
        }

        public long getPlayerId() {
            return playerId;
        }

        public void setPlayerId(long playerId) {
            this.playerId = playerId;
        }

        @Override
        public String toString() {
            return "Entry(scoreboardId=" + scoreboardId + ", playerId=" + playerId + ")";
        }
    }

    public enum Action {
        ADD, REMOVE
    }

    @Override
    public String toString() {
        return "SetScoreboardIdentityPacket(action=" + action + ", entries=" + entries + ")";
    }
}
