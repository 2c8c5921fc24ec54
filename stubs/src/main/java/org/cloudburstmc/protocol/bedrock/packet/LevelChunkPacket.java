// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

/**
 * No equals or hashCode is defined in this stub, so packets compare by identity, unlike the
 * library class, which compares its fields.
 */
public class LevelChunkPacket implements BedrockPacket, ReferenceCounted {
    private int chunkX;
    private int chunkZ;
    private int dimension;
    private int subChunksLength;
    private int subChunkLimit;
    private boolean requestSubChunks;
    private boolean cachingEnabled;
    private LongList blobIds = new LongArrayList();
    private ByteBuf data;

    public int getChunkX() {
        return chunkX;
    }

    public void setChunkX(int chunkX) {
        this.chunkX = chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public void setChunkZ(int chunkZ) {
        this.chunkZ = chunkZ;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public int getSubChunksLength() {
        return subChunksLength;
    }

    public void setSubChunksLength(int subChunksLength) {
        this.subChunksLength = subChunksLength;
    }

    public int getSubChunkLimit() {
        return subChunkLimit;
    }

    public void setSubChunkLimit(int subChunkLimit) {
        this.subChunkLimit = subChunkLimit;
    }

    public boolean isRequestSubChunks() {
        return requestSubChunks;
    }

    public void setRequestSubChunks(boolean requestSubChunks) {
        this.requestSubChunks = requestSubChunks;
    }

    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    public LongList getBlobIds() {
        return blobIds;
    }

    public void setBlobIds(LongList blobIds) {
        this.blobIds = blobIds;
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
        return "LevelChunkPacket(chunkX=" + chunkX + ", chunkZ=" + chunkZ + ", dimension=" + dimension
                + ", subChunksLength=" + subChunksLength + ", subChunkLimit=" + subChunkLimit
                + ", requestSubChunks=" + requestSubChunks + ", cachingEnabled=" + cachingEnabled
                + ", blobIds=" + blobIds + ")";
    }
}
