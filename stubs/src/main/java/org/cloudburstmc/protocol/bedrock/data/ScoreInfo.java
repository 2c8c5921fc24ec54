// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public class ScoreInfo {
    private final long scoreboardId;
    private final String objectiveId;
    private final int score;
    private final ScorerType type;
    private final String name;
    private final long entityId;

    public ScoreInfo(long scoreboardId, String objectiveId, int score, ScorerType type, String name, long entityId) {
        this.scoreboardId = scoreboardId;
        this.objectiveId = objectiveId;
        this.score = score;
        this.type = type;
        this.name = name;
        this.entityId = entityId;
    }

    public long getScoreboardId() {
        return scoreboardId;
    }

    public String getObjectiveId() {
        return objectiveId;
    }

    public int getScore() {
        return score;
    }

    public ScorerType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getEntityId() {
        return entityId;
    }

    public enum ScorerType {
        INVALID, PLAYER, ENTITY, FAKE
    }
}
