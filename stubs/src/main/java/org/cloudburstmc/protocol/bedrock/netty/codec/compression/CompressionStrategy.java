// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.compression;

import org.cloudburstmc.protocol.bedrock.data.CompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;

/** Picks the compression for an outgoing batch, and the decompression for an incoming algorithm. */
public interface CompressionStrategy {
    BatchCompression getCompression(BedrockBatchWrapper wrapper);

    BatchCompression getCompression(CompressionAlgorithm algorithm);

    BatchCompression getDefaultCompression();
}
