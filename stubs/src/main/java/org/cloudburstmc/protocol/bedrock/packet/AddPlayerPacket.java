// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.AbilityLayer;
import org.cloudburstmc.protocol.bedrock.data.GameType;
import org.cloudburstmc.protocol.bedrock.data.PassengerOfBlockArguments;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityProperties;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

public class AddPlayerPacket implements BedrockPacket {
    private UUID uuid;
    private String username;
    private long uniqueEntityId;
    private long runtimeEntityId;
    private String platformChatId;
    private Vector3f position;
    private Vector3f motion;
    private Vector3f rotation;
    private ItemData hand;
    private GameType gameType;
    private EntityDataMap metadata = new EntityDataMap();
    private EntityProperties properties = new EntityProperties();
    private List<AbilityLayer> abilityLayers = new ArrayList<>();
    private List<EntityLinkData> entityLinks = new ArrayList<>();
    private String deviceId;
    private int buildPlatform;
    private PassengerOfBlockArguments passengerOfBlockArguments;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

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

    public String getPlatformChatId() {
        return platformChatId;
    }

    public void setPlatformChatId(String platformChatId) {
        this.platformChatId = platformChatId;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public Vector3f getMotion() {
        return motion;
    }

    public void setMotion(Vector3f motion) {
        this.motion = motion;
    }

    public Vector3f getRotation() {
        return rotation;
    }

    public void setRotation(Vector3f rotation) {
        this.rotation = rotation;
    }

    public ItemData getHand() {
        return hand;
    }

    public void setHand(ItemData hand) {
        this.hand = hand;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public EntityDataMap getMetadata() {
        return metadata;
    }

    public void setMetadata(EntityDataMap metadata) {
        this.metadata = metadata;
    }

    public EntityProperties getProperties() {
        return properties;
    }

    public void setProperties(EntityProperties properties) {
        this.properties = properties;
    }

    public List<AbilityLayer> getAbilityLayers() {
        return abilityLayers;
    }

    public void setAbilityLayers(List<AbilityLayer> abilityLayers) {
        this.abilityLayers = abilityLayers;
    }

    public List<EntityLinkData> getEntityLinks() {
        return entityLinks;
    }

    public void setEntityLinks(List<EntityLinkData> entityLinks) {
        this.entityLinks = entityLinks;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getBuildPlatform() {
        return buildPlatform;
    }

    public void setBuildPlatform(int buildPlatform) {
        this.buildPlatform = buildPlatform;
    }

    public PassengerOfBlockArguments getPassengerOfBlockArguments() {
        return passengerOfBlockArguments;
    }

    public void setPassengerOfBlockArguments(PassengerOfBlockArguments passengerOfBlockArguments) {
        this.passengerOfBlockArguments = passengerOfBlockArguments;
    }

    @Override
    public String toString() {
        return "AddPlayerPacket(uuid=" + uuid + ", username=" + username
                + ", uniqueEntityId=" + uniqueEntityId + ", runtimeEntityId=" + runtimeEntityId
                + ", platformChatId=" + platformChatId + ", position=" + position + ", motion=" + motion
                + ", rotation=" + rotation + ", hand=" + hand + ", gameType=" + gameType
                + ", metadata=" + metadata + ", properties=" + properties + ", abilityLayers=" + abilityLayers
                + ", entityLinks=" + entityLinks + ", deviceId=" + deviceId
                + ", buildPlatform=" + buildPlatform
                + ", passengerOfBlockArguments=" + passengerOfBlockArguments + ")";
    }
}
