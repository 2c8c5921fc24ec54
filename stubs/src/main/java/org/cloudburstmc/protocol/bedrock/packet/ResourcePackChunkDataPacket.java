// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;
import java.util.UUID;

public class ResourcePackChunkDataPacket implements BedrockPacket, ReferenceCounted {
    private UUID packId;
    private String packVersion;
    private int chunkIndex;
    private long progress;
    private ByteBuf data;

    public UUID getPackId() {
        return packId;
    }

    public void setPackId(UUID packId) {
        this.packId = packId;
    }

    public String getPackVersion() {
        return packVersion;
    }

    public void setPackVersion(String packVersion) {
        this.packVersion = packVersion;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public void setChunkIndex(int chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public ByteBuf getData() {
        return data;
    }

    public void setData(ByteBuf data) {
        this.data = data;
    }

    // Reference counting follows the payload buffer, so a queued packet keeps its data alive.
    @Override
    public int refCnt() {
        return data == null ? 1 : data.refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        if (data != null) data.retain();
        return this;
    }

    @Override
    public ReferenceCounted retain(int increment) {
        if (data != null) data.retain(increment);
        return this;
    }

    @Override
    public ReferenceCounted touch() {
        if (data != null) data.touch();
        return this;
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        if (data != null) data.touch(hint);
        return this;
    }

    @Override
    public boolean release() {
        return data != null && data.release();
    }

    @Override
    public boolean release(int decrement) {
        return data != null && data.release(decrement);
    }

    @Override
    public String toString() {
        return "ResourcePackChunkDataPacket(packId=" + packId + ", packVersion=" + packVersion
                + ", chunkIndex=" + chunkIndex + ", progress=" + progress + ")";
    }
}
