// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.BlockPropertyData;
import org.cloudburstmc.protocol.bedrock.data.ChatRestrictionLevel;
import org.cloudburstmc.protocol.bedrock.data.ExperimentData;
import org.cloudburstmc.protocol.bedrock.data.GameRuleData;
import org.cloudburstmc.protocol.bedrock.data.GameType;

/**
 * No equals or hashCode here, so two packets holding the same values are unequal in this stub,
 * unlike the CloudburstMC library, whose packets compare by their fields.
 */
public class StartGamePacket implements BedrockPacket {
    private long uniqueEntityId;
    private long runtimeEntityId;
    private GameType playerGameType;
    private Vector3f playerPosition;
    private Vector2f rotation;
    private long seed;
    private int dimensionId;
    private int generatorId;
    private GameType levelGameType;
    private int difficulty;
    private Vector3i defaultSpawn;
    private int dayCycleStopTime;
    private float rainLevel;
    private float lightningLevel;
    private boolean commandsEnabled;
    private List<GameRuleData<?>> gamerules = new ArrayList<>();
    private List<ExperimentData> experiments = new ArrayList<>();
    private boolean hardcore;
    private int serverChunkTickRange;
    private long currentTick;
    private boolean inventoriesServerAuthoritative;
    private String serverEngine;
    private String vanillaVersion;
    private int rewindHistorySize;
    private boolean serverAuthoritativeBlockBreaking;
    private List<BlockPropertyData> blockProperties = new ArrayList<>();
    private boolean blockNetworkIdsHashed;
    private ChatRestrictionLevel chatRestrictionLevel;

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }

    public void setUniqueEntityId(long uniqueEntityId) {
        this.uniqueEntityId = uniqueEntityId;
    }

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public GameType getPlayerGameType() {
        return playerGameType;
    }

    public void setPlayerGameType(GameType playerGameType) {
        this.playerGameType = playerGameType;
    }

    public Vector3f getPlayerPosition() {
        return playerPosition;
    }

    public void setPlayerPosition(Vector3f playerPosition) {
        this.playerPosition = playerPosition;
    }

    public Vector2f getRotation() {
        return rotation;
    }

    public void setRotation(Vector2f rotation) {
        this.rotation = rotation;
    }

    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    public int getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(int dimensionId) {
        this.dimensionId = dimensionId;
    }

    public int getGeneratorId() {
        return generatorId;
    }

    public void setGeneratorId(int generatorId) {
        this.generatorId = generatorId;
    }

    public GameType getLevelGameType() {
        return levelGameType;
    }

    public void setLevelGameType(GameType levelGameType) {
        this.levelGameType = levelGameType;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public Vector3i getDefaultSpawn() {
        return defaultSpawn;
    }

    public void setDefaultSpawn(Vector3i defaultSpawn) {
        this.defaultSpawn = defaultSpawn;
    }

    public int getDayCycleStopTime() {
        return dayCycleStopTime;
    }

    public void setDayCycleStopTime(int dayCycleStopTime) {
        this.dayCycleStopTime = dayCycleStopTime;
    }

    public float getRainLevel() {
        return rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public float getLightningLevel() {
        return lightningLevel;
    }

    public void setLightningLevel(float lightningLevel) {
        this.lightningLevel = lightningLevel;
    }

    public boolean isCommandsEnabled() {
        return commandsEnabled;
    }

    public void setCommandsEnabled(boolean commandsEnabled) {
        this.commandsEnabled = commandsEnabled;
    }

    public List<GameRuleData<?>> getGamerules() {
        return gamerules;
    }

    public void setGamerules(List<GameRuleData<?>> gamerules) {
        this.gamerules = gamerules;
    }

    public List<ExperimentData> getExperiments() {
        return experiments;
    }

    public void setExperiments(List<ExperimentData> experiments) {
        this.experiments = experiments;
    }

    public boolean isHardcore() {
        return hardcore;
    }

    public void setHardcore(boolean hardcore) {
        this.hardcore = hardcore;
    }

    public int getServerChunkTickRange() {
        return serverChunkTickRange;
    }

    public void setServerChunkTickRange(int serverChunkTickRange) {
        this.serverChunkTickRange = serverChunkTickRange;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public void setCurrentTick(long currentTick) {
        this.currentTick = currentTick;
    }

    public boolean isInventoriesServerAuthoritative() {
        return inventoriesServerAuthoritative;
    }

    public void setInventoriesServerAuthoritative(boolean inventoriesServerAuthoritative) {
        this.inventoriesServerAuthoritative = inventoriesServerAuthoritative;
    }

    public String getServerEngine() {
        return serverEngine;
    }

    public void setServerEngine(String serverEngine) {
        this.serverEngine = serverEngine;
    }

    public String getVanillaVersion() {
        return vanillaVersion;
    }

    public void setVanillaVersion(String vanillaVersion) {
        this.vanillaVersion = vanillaVersion;
    }

    public int getRewindHistorySize() {
        return rewindHistorySize;
    }

    public void setRewindHistorySize(int rewindHistorySize) {
        this.rewindHistorySize = rewindHistorySize;
    }

    public boolean isServerAuthoritativeBlockBreaking() {
        return serverAuthoritativeBlockBreaking;
    }

    public void setServerAuthoritativeBlockBreaking(boolean serverAuthoritativeBlockBreaking) {
        this.serverAuthoritativeBlockBreaking = serverAuthoritativeBlockBreaking;
    }

    public List<BlockPropertyData> getBlockProperties() {
        return blockProperties;
    }

    public void setBlockProperties(List<BlockPropertyData> blockProperties) {
        this.blockProperties = blockProperties;
    }

    public boolean isBlockNetworkIdsHashed() {
        return blockNetworkIdsHashed;
    }

    public void setBlockNetworkIdsHashed(boolean blockNetworkIdsHashed) {
        this.blockNetworkIdsHashed = blockNetworkIdsHashed;
    }

    public ChatRestrictionLevel getChatRestrictionLevel() {
        return chatRestrictionLevel;
    }

    public void setChatRestrictionLevel(ChatRestrictionLevel chatRestrictionLevel) {
        this.chatRestrictionLevel = chatRestrictionLevel;
    }

    @Override
    public String toString() {
        return "StartGamePacket(uniqueEntityId=" + uniqueEntityId + ", runtimeEntityId=" + runtimeEntityId
                + ", playerGameType=" + playerGameType + ", playerPosition=" + playerPosition
                + ", rotation=" + rotation + ", seed=" + seed + ", dimensionId=" + dimensionId
                + ", generatorId=" + generatorId + ", levelGameType=" + levelGameType
                + ", difficulty=" + difficulty + ", defaultSpawn=" + defaultSpawn
                + ", dayCycleStopTime=" + dayCycleStopTime + ", rainLevel=" + rainLevel
                + ", lightningLevel=" + lightningLevel + ", commandsEnabled=" + commandsEnabled
                + ", gamerules=" + gamerules + ", experiments=" + experiments + ", hardcore=" + hardcore
                + ", serverChunkTickRange=" + serverChunkTickRange + ", currentTick=" + currentTick
                + ", inventoriesServerAuthoritative=" + inventoriesServerAuthoritative
                + ", serverEngine=" + serverEngine + ", vanillaVersion=" + vanillaVersion
                + ", rewindHistorySize=" + rewindHistorySize
                + ", serverAuthoritativeBlockBreaking=" + serverAuthoritativeBlockBreaking
                + ", blockProperties=" + blockProperties + ", blockNetworkIdsHashed=" + blockNetworkIdsHashed
                + ", chatRestrictionLevel=" + chatRestrictionLevel + ")";
    }
}
