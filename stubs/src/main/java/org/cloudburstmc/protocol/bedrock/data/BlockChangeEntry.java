// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.math.vector.Vector3i;

public class BlockChangeEntry {
    private final Vector3i position;
    private final BlockDefinition definition;
    private final int updateFlags;
    private final long messageEntityId;
    private final MessageType messageType;

    public BlockChangeEntry(Vector3i position, BlockDefinition definition, int updateFlags, long messageEntityId, MessageType messageType) {
        this.position = position;
        this.definition = definition;
        this.updateFlags = updateFlags;
        this.messageEntityId = messageEntityId;
        this.messageType = messageType;
    }

    public Vector3i getPosition() {
        return position;
    }

    public BlockDefinition getDefinition() {
        return definition;
    }

    public int getUpdateFlags() {
        return updateFlags;
    }

    public long getMessageEntityId() {
        return messageEntityId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public enum MessageType {
        NONE, CREATE, DESTROY
    }
}
