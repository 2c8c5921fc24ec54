// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class EmoteListPacket implements BedrockPacket {
    private long runtimeEntityId;
    private List<UUID> pieceIds = new ArrayList<>();

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public List<UUID> getPieceIds() {
        return pieceIds;
    }

    public void setPieceIds(List<UUID> pieceIds) {
        this.pieceIds = pieceIds;
    }

    @Override
    public String toString() {
        return "EmoteListPacket(runtimeEntityId=" + runtimeEntityId + ", pieceIds=" + pieceIds + ")";
    }
}
