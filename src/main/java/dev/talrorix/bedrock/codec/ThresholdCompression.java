/*
 * Chooses, for each batch, between no compression and one preferred algorithm by comparing the
 * uncompressed size with a threshold. The three compressions are built once in the constructor and
 * reused. The preferred one is an alias of one of them, and it also serves as the default and as
 * the fallback for unmatched algorithms.
 */
package dev.talrorix.bedrock.codec;

import org.cloudburstmc.protocol.bedrock.data.CompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.BatchCompression;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.CompressionStrategy;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.NoopCompression;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.SnappyCompression;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.ZlibCompression;
import org.cloudburstmc.protocol.common.util.Zlib;

/**
 * Compression strategy that leaves batches smaller than {@code threshold} uncompressed and otherwise
 * uses the preferred algorithm (raw zlib, snappy or none). Batches named with a specific algorithm are
 * resolved to the matching compression.
 */
public final class ThresholdCompression implements CompressionStrategy {

	private final BatchCompression none;
	private final BatchCompression zlib;
	private final BatchCompression snappy;
	private final BatchCompression preferred;

	private final int threshold;

	public ThresholdCompression(PacketCompressionAlgorithm algorithm, int threshold) {
		this.none = new NoopCompression();
		this.zlib = new ZlibCompression(Zlib.RAW);
		this.snappy = new SnappyCompression();

		this.preferred = this.select(algorithm);
		// A negative threshold is clamped to 0, and since no size is below 0, every batch then
		// uses the preferred algorithm.
		this.threshold = Math.max(0, threshold);
	}

	/**
	 * Anything but ZLIB or SNAPPY, including NONE or null, selects no compression.
	 */
	private BatchCompression select(CompressionAlgorithm algorithm) {
		if (algorithm == PacketCompressionAlgorithm.ZLIB) {
			return this.zlib;
		}
		if (algorithm == PacketCompressionAlgorithm.SNAPPY) {
			return this.snappy;
		}

		return this.none;
	}

	public int threshold() {
		return this.threshold;
	}

	/** The preferred algorithm. */
	public CompressionAlgorithm algorithm() {
		return this.preferred.getAlgorithm();
	}

	/** Batches whose uncompressed size is below {@code threshold} get no compression. */
	@Override
	public BatchCompression getCompression(BedrockBatchWrapper wrapper) {
		// With a threshold of 256, a 100-byte batch is left uncompressed while a 256-byte one uses
		// the preferred algorithm, because the test is strict. A batch without an uncompressed
		// buffer always gets the preferred one.
		if (wrapper.getUncompressed() != null &&
			    wrapper.getUncompressed().readableBytes() < this.threshold) {
			return this.none;
		}

		return this.preferred;
	}

	@Override
	public BatchCompression getCompression(CompressionAlgorithm algorithm) {
		if (algorithm == PacketCompressionAlgorithm.ZLIB) {
			return this.zlib;
		}
		if (algorithm == PacketCompressionAlgorithm.SNAPPY) {
			return this.snappy;
		}
		if (algorithm == PacketCompressionAlgorithm.NONE) {
			return this.none;
		}

		// An algorithm other than these three falls back to the preferred one.
		return this.preferred;
	}

	@Override
	public BatchCompression getDefaultCompression() {
		return this.preferred;
	}
}
