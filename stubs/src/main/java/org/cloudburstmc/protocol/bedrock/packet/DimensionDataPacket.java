// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.definitions.DimensionDefinition;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class DimensionDataPacket implements BedrockPacket {
    private List<DimensionDefinition> definitions = new ArrayList<>();

    public List<DimensionDefinition> getDefinitions() {
        return definitions;
    }

    public void setDefinitions(List<DimensionDefinition> definitions) {
        this.definitions = definitions;
    }

    @Override
    public String toString() {
        return "DimensionDataPacket(definitions=" + definitions + ")";
    }
}
