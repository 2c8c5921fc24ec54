// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import io.netty.buffer.ByteBuf;
import org.cloudburstmc.math.vector.Vector3i;

public class SubChunkData {
    private final Vector3i position;
    private final ByteBuf data;
    private final SubChunkRequestResult result;
    private final HeightMapDataType heightMapType;
    private final ByteBuf heightMapData;
    private final boolean cacheEnabled;
    private final Long blobId;

    public SubChunkData(Vector3i position, ByteBuf data, SubChunkRequestResult result, HeightMapDataType heightMapType, ByteBuf heightMapData, boolean cacheEnabled, Long blobId) {
        this.position = position;
        this.data = data;
        this.result = result;
        this.heightMapType = heightMapType;
        this.heightMapData = heightMapData;
        this.cacheEnabled = cacheEnabled;
        this.blobId = blobId;
    }

    public Vector3i getPosition() {
        return position;
    }

    public ByteBuf getData() {
        return data;
    }

    public SubChunkRequestResult getResult() {
        return result;
    }

    public HeightMapDataType getHeightMapType() {
        return heightMapType;
    }

    public ByteBuf getHeightMapData() {
        return heightMapData;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public Long getBlobId() {
        return blobId;
    }

    public enum HeightMapDataType {
        NO_DATA, HAS_DATA, TOO_HIGH, TOO_LOW
    }
}
