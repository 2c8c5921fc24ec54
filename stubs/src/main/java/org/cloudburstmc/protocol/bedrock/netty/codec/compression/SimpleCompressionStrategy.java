// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.compression;

import org.cloudburstmc.protocol.bedrock.data.CompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;

/** Always the one compression it was built with. */
public class SimpleCompressionStrategy implements CompressionStrategy {
    private final BatchCompression compression;

    public SimpleCompressionStrategy(BatchCompression compression) {
        this.compression = compression;
    }

    @Override
    public BatchCompression getCompression(BedrockBatchWrapper wrapper) {
        return compression;
    }

    @Override
    public BatchCompression getCompression(CompressionAlgorithm algorithm) {
        return compression;
    }

    @Override
    public BatchCompression getDefaultCompression() {
        return compression;
    }
}
