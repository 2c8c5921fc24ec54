// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import io.netty.buffer.ByteBuf;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class ClientCacheMissResponsePacket implements BedrockPacket {
    private Long2ObjectMap<ByteBuf> blobs = new Long2ObjectOpenHashMap<>();

    public Long2ObjectMap<ByteBuf> getBlobs() {
        return blobs;
    }

    public void setBlobs(Long2ObjectMap<ByteBuf> blobs) {
        this.blobs = blobs;
    }

    @Override
    public String toString() {
        return "ClientCacheMissResponsePacket(blobs=" + blobs + ")";
    }
}
