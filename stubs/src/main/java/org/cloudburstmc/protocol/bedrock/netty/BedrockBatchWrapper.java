// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty;

import io.netty.buffer.ByteBuf;
import io.netty.util.AbstractReferenceCounted;
import io.netty.util.ReferenceCounted;


/** One batch: its compressed form (as framed on the wire) and its uncompressed form (length-prefixed packets). */
public final class BedrockBatchWrapper extends AbstractReferenceCounted {
    private ByteBuf compressed;
    private ByteBuf uncompressed;

    private BedrockBatchWrapper() {
    }

    /**
     * Each call allocates a fresh wrapper here, while the library takes one from a Netty Recycler
     * pool and hands it back to the pool on deallocation, which this stub never does.
     */
    public static BedrockBatchWrapper newInstance(ByteBuf compressed, ByteBuf uncompressed) {
        BedrockBatchWrapper batch = new BedrockBatchWrapper();
        batch.compressed = compressed;
        batch.uncompressed = uncompressed;
        return batch;
    }

    public ByteBuf getCompressed() {
        return compressed;
    }

    /** Replaces (and releases) the compressed form. */
    public void setCompressed(ByteBuf compressed) {
        if (this.compressed != null && this.compressed != compressed) {
            this.compressed.release();
        }
        this.compressed = compressed;
    }

    public ByteBuf getUncompressed() {
        return uncompressed;
    }

    public void setUncompressed(ByteBuf uncompressed) {
        if (this.uncompressed != null && this.uncompressed != uncompressed) {
            this.uncompressed.release();
        }
        this.uncompressed = uncompressed;
    }

    @Override
    protected void deallocate() {
        setCompressed(null);
        setUncompressed(null);
    }

    @Override
    public BedrockBatchWrapper retain() {
        super.retain();
        return this;
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        return this;
    }
}
