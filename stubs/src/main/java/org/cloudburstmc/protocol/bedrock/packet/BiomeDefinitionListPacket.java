// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.Map;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.bedrock.data.biome.BiomeDefinitionData;

public class BiomeDefinitionListPacket implements BedrockPacket {
    private NbtMap definitions;
    private BiomeDefinitions biomes;

    public NbtMap getDefinitions() {
        return definitions;
    }

    public void setDefinitions(NbtMap definitions) {
        this.definitions = definitions;
    }

    public BiomeDefinitions getBiomes() {
        return biomes;
    }

    public void setBiomes(BiomeDefinitions biomes) {
        this.biomes = biomes;
    }

    public static class BiomeDefinitions {
        private final Map<String, BiomeDefinitionData> definitions;

        public BiomeDefinitions(Map<String, BiomeDefinitionData> definitions) {
            this.definitions = definitions;
        }

        public Map<String, BiomeDefinitionData> getDefinitions() {
            return definitions;
        }

        @Override
        public String toString() {
            return "BiomeDefinitions(" + definitions.keySet() + ")";
        }
    }

    @Override
    public String toString() {
        return "BiomeDefinitionListPacket(definitions=" + definitions + ", biomes=" + biomes + ")";
    }
}
