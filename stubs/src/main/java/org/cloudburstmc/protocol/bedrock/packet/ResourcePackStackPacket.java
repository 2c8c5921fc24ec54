// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.ExperimentData;

/**
 * Holds only the forced-accept flag, resource packs and experiments, while the library's packet
 * also carries behavior packs, a game version and an experiments-toggled flag.
 */
public class ResourcePackStackPacket implements BedrockPacket {
    private boolean forcedToAccept;
    private List<Entry> resourcePacks = new ArrayList<>();
    private List<ExperimentData> experiments = new ArrayList<>();

    public boolean isForcedToAccept() {
        return forcedToAccept;
    }

    public void setForcedToAccept(boolean forcedToAccept) {
        this.forcedToAccept = forcedToAccept;
    }

    public List<Entry> getResourcePacks() {
        return resourcePacks;
    }

    public void setResourcePacks(List<Entry> resourcePacks) {
        this.resourcePacks = resourcePacks;
    }

    public List<ExperimentData> getExperiments() {
        return experiments;
    }

    public void setExperiments(List<ExperimentData> experiments) {
        this.experiments = experiments;
    }

    /**
     * Mutable with setters here, while the library's Entry is an immutable value built through its
     * constructor.
     */
    public static class Entry {
        private String packId;
        private String packVersion;
        private String subPackName;

        public String getPackId() {
            return packId;
        }

        public void setPackId(String packId) {
            this.packId = packId;
        }

        public String getPackVersion() {
            return packVersion;
        }

        public void setPackVersion(String packVersion) {
            this.packVersion = packVersion;
        }

        public String getSubPackName() {
            return subPackName;
        }

        public void setSubPackName(String subPackName) {
            this.subPackName = subPackName;
        }

        @Override
        public String toString() {
            return "Entry(packId=" + packId + ", packVersion=" + packVersion + ", subPackName=" + subPackName
                    + ")";
        }
    }

    @Override
    public String toString() {
        return "ResourcePackStackPacket(forcedToAccept=" + forcedToAccept + ", resourcePacks=" + resourcePacks
                + ", experiments=" + experiments + ")";
    }
}
