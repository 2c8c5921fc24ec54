// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lacks the library packet's behavior pack list and its flags, such as scripting enabled.
 */
public class ResourcePacksInfoPacket implements BedrockPacket {
    private boolean forcedToAccept;
    private List<Entry> resourcePackInfos = new ArrayList<>();

    public boolean isForcedToAccept() {
        return forcedToAccept;
    }

    public void setForcedToAccept(boolean forcedToAccept) {
        this.forcedToAccept = forcedToAccept;
    }

    public List<Entry> getResourcePackInfos() {
        return resourcePackInfos;
    }

    public void setResourcePackInfos(List<Entry> resourcePackInfos) {
        this.resourcePackInfos = resourcePackInfos;
    }

    /**
     * Mutable with setters here, and without the scripting and raytracing flags of the library's
     * Entry, which is an immutable value.
     */
    public static class Entry {
        private UUID packId;
        private String packVersion;
        private long packSize;
        private String contentKey;
        private String subPackName;
        private String contentId;
        private String cdnUrl;

        public UUID getPackId() {
            return packId;
        }

        public void setPackId(UUID packId) {
            this.packId = packId;
        }

        public String getPackVersion() {
            return packVersion;
        }

        public void setPackVersion(String packVersion) {
            this.packVersion = packVersion;
        }

        public long getPackSize() {
            return packSize;
        }

        public void setPackSize(long packSize) {
            this.packSize = packSize;
        }

        public String getContentKey() {
            return contentKey;
        }

        public void setContentKey(String contentKey) {
            this.contentKey = contentKey;
        }

        public String getSubPackName() {
            return subPackName;
        }

        public void setSubPackName(String subPackName) {
            this.subPackName = subPackName;
        }

        public String getContentId() {
            return contentId;
        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }

        public String getCdnUrl() {
            return cdnUrl;
        }

        public void setCdnUrl(String cdnUrl) {
            this.cdnUrl = cdnUrl;
        }

        @Override
        public String toString() {
            return "Entry(packId=" + packId + ", packVersion=" + packVersion + ", packSize=" + packSize
                    + ", contentKey=" + contentKey + ", subPackName=" + subPackName
                    + ", contentId=" + contentId + ", cdnUrl=" + cdnUrl + ")";
        }
    }

    @Override
    public String toString() {
        return "ResourcePacksInfoPacket(forcedToAccept=" + forcedToAccept
                + ", resourcePackInfos=" + resourcePackInfos + ")";
    }
}
