// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.nbt.NbtMap;

public class AvailableEntityIdentifiersPacket implements BedrockPacket {
    private NbtMap identifiers;

    public NbtMap getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(NbtMap identifiers) {
        this.identifiers = identifiers;
    }

    @Override
    public String toString() {
        return "AvailableEntityIdentifiersPacket(identifiers=" + identifiers + ")";
    }
}
