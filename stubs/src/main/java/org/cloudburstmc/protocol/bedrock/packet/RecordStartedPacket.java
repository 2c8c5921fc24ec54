// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;

/**
 * Packets compare by identity here, unlike the library's field-based equals.
 */
public class RecordStartedPacket implements BedrockPacket {
    private Vector3i blockPos;
    private long serverSoundHandle;

    public Vector3i getBlockPos() {
        return blockPos;
    }

    public void setBlockPos(Vector3i blockPos) {
        this.blockPos = blockPos;
    }

    public long getServerSoundHandle() {
        return serverSoundHandle;
    }

    public void setServerSoundHandle(long serverSoundHandle) {
        this.serverSoundHandle = serverSoundHandle;
    }

    @Override
    public String toString() {
        return "RecordStartedPacket(blockPos=" + blockPos + ", serverSoundHandle=" + serverSoundHandle + ")";
    }
}
