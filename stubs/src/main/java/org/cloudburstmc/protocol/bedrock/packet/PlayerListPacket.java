// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.cloudburstmc.protocol.bedrock.data.skin.SerializedSkin;

/**
 * No equals or hashCode, so two packets with equal action and entries are still unequal, unlike
 * the library's Lombok-generated value equality.
 */
public class PlayerListPacket implements BedrockPacket {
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
     * Entries compare by identity here, while the library's entry gets field-based equals from
     * Lombok.
     */
    public static class Entry {
        private UUID uuid;
        private Action action;
        private long entityId;
        private String name;
        private String xuid;
        private String platformChatId;
        private BuildPlatform buildPlatform;
        private SerializedSkin skin;
        private boolean subClient;
        private Color color;

        public UUID getUuid() {
            return uuid;
        }

        public void setUuid(UUID uuid) {
            this.uuid = uuid;
        }

        public Action getAction() {
            return action;
        }

        public void setAction(Action action) {
            this.action = action;
        }

        public long getEntityId() {
            return entityId;
        }

        public void setEntityId(long entityId) {
            this.entityId = entityId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getXuid() {
            return xuid;
        }

        public void setXuid(String xuid) {
            this.xuid = xuid;
        }

        public String getPlatformChatId() {
            return platformChatId;
        }

        public void setPlatformChatId(String platformChatId) {
            this.platformChatId = platformChatId;
        }

        public BuildPlatform getBuildPlatform() {
            return buildPlatform;
        }

        public void setBuildPlatform(BuildPlatform buildPlatform) {
            this.buildPlatform = buildPlatform;
        }

        public SerializedSkin getSkin() {
            return skin;
        }

        public void setSkin(SerializedSkin skin) {
            this.skin = skin;
        }

        public boolean isSubClient() {
            return subClient;
        }

        public void setSubClient(boolean subClient) {
            this.subClient = subClient;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public String toString() {
            return "Entry(uuid=" + uuid + ", action=" + action + ", entityId=" + entityId + ", name=" + name
                    + ", xuid=" + xuid + ", platformChatId=" + platformChatId
                    + ", buildPlatform=" + buildPlatform + ", skin=" + skin + ", subClient=" + subClient
                    + ", color=" + color + ")";
        }
    }

    public enum Action {
        ADD, REMOVE
    }

    public enum BuildPlatform {
        UNKNOWN, ANDROID, IOS, OSX, FIREOS, GEARVR, HOLOLENS, WIN10, WIN32, DEDICATED, TVOS, PS4, NX, XBOX,
        WINDOWS_PHONE, LINUX
    }

    @Override
    public String toString() {
        return "PlayerListPacket(action=" + action + ", entries=" + entries + ")";
    }
}
