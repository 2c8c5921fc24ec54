// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * No equals or hashCode here, so equal field values still give unequal packets in this stub,
 * unlike the CloudburstMC library, which compares packets by field.
 */
public class TrimDataPacket implements BedrockPacket {
    private List<TrimPattern> patterns = new ArrayList<>();
    private List<TrimMaterial> materials = new ArrayList<>();

    public List<TrimPattern> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<TrimPattern> patterns) {
        this.patterns = patterns;
    }

    public List<TrimMaterial> getMaterials() {
        return materials;
    }

    public void setMaterials(List<TrimMaterial> materials) {
        this.materials = materials;
    }

    public static class TrimPattern {
        private String itemName;
        private String patternId;

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public String getPatternId() {
            return patternId;
        }

        public void setPatternId(String patternId) {
            this.patternId = patternId;
        }

        @Override
        public String toString() {
            return "TrimPattern(itemName=" + itemName + ", patternId=" + patternId + ")";
        }
    }

    public static class TrimMaterial {
        private String materialId;
        private String itemName;

        public String getMaterialId() {
            return materialId;
        }

        public void setMaterialId(String materialId) {
            this.materialId = materialId;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        @Override
        public String toString() {
            return "TrimMaterial(materialId=" + materialId + ", itemName=" + itemName + ")";
        }
    }

    @Override
    public String toString() {
        return "TrimDataPacket(patterns=" + patterns + ", materials=" + materials + ")";
    }
}
