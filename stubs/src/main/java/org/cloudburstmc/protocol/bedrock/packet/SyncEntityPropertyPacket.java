// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.nbt.NbtMap;

/**
 * Equality is by identity in this stub, unlike the CloudburstMC library.
 */
public class SyncEntityPropertyPacket implements BedrockPacket {
    private NbtMap data;

    public NbtMap getData() {
        return data;
    }

    public void setData(NbtMap data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SyncEntityPropertyPacket(data=" + data + ")";
    }
}
