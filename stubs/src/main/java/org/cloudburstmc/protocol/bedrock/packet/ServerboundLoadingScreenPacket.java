// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.ServerboundLoadingScreenPacketType;

public class ServerboundLoadingScreenPacket implements BedrockPacket {
    private ServerboundLoadingScreenPacketType type;
    private Integer loadingScreenId;

    public ServerboundLoadingScreenPacketType getType() {
        return type;
    }

    public void setType(ServerboundLoadingScreenPacketType type) {
        this.type = type;
    }

    public Integer getLoadingScreenId() {
        return loadingScreenId;
    }

    public void setLoadingScreenId(Integer loadingScreenId) {
        this.loadingScreenId = loadingScreenId;
    }

    @Override
    public String toString() {
        return "ServerboundLoadingScreenPacket(type=" + type + ", loadingScreenId=" + loadingScreenId + ")";
    }
}
