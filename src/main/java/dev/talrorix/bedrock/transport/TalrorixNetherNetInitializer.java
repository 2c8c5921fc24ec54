/*
 * Sets up a Bedrock client channel over a NetherNet connection, where each transport frame carries
 * exactly one Bedrock batch. The overridden setup steps install a frame codec and a pass-through
 * compression codec, then the packet codec, and wrap the channel in Peer. Once the pipeline is
 * complete, and again when the session starts, the SessionHooks are told. FrameCodec converts
 * between raw frame buffers and batch wrappers, and Peer reports a fixed RakNet version.
 */
package dev.talrorix.bedrock.transport;

import dev.talrorix.bedrock.BedrockVersion;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import javax.crypto.SecretKey;

import org.cloudburstmc.protocol.bedrock.BedrockClientSession;
import org.cloudburstmc.protocol.bedrock.BedrockPeer;
import org.cloudburstmc.protocol.bedrock.BedrockSessionFactory;
import org.cloudburstmc.protocol.bedrock.PacketDirection;
import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.CompressionCodec;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.CompressionStrategy;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.NoopCompression;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.SimpleCompressionStrategy;
import org.cloudburstmc.protocol.bedrock.netty.codec.packet.BedrockPacketCodec_v3;
import org.cloudburstmc.protocol.bedrock.netty.initializer.BedrockClientInitializer;

/**
 * Builds the Bedrock channel for a NetherNet peer: each frame carries one whole, uncompressed
 * Bedrock batch.
 */
public final class TalrorixNetherNetInitializer extends BedrockClientInitializer {

    /**
     * Name under which FrameCodec is added to the pipeline.
     */
    public static final String FRAME_CODEC = "nethernet-frame-codec";

    /**
     * One strategy shared by every channel; the no-op compression leaves batch bytes unchanged.
     */
    private static final CompressionStrategy NOOP = new SimpleCompressionStrategy(new NoopCompression());

    private final SessionHooks hooks;

    public TalrorixNetherNetInitializer(SessionHooks hooks) {
        this.hooks = hooks;
    }

    protected void preInitChannel(Channel channel) {
        // Marks packets on this channel as server-bound. Because both codecs are added with
        // addLast, FrameCodec sits nearer the network: inbound frames become batches before the
        // compression codec sees them, and outbound batches reach FrameCodec after compression.
        channel.attr(PacketDirection.ATTRIBUTE).set(PacketDirection.SERVER_BOUND);
        // Frames map one-to-one onto batches; the compression codec is kept with a no-op strategy.
        channel.pipeline()
                .addLast(FRAME_CODEC, FrameCodec.INSTANCE)
                .addLast("compression-codec", new CompressionCodec(NOOP, false));
    }

    protected void initPacketCodec(Channel channel) {
        channel.pipeline().addLast("bedrock-packet-codec", new BedrockPacketCodec_v3());
    }

    protected BedrockPeer createPeer(Channel channel) {
        return new Peer(channel, this::createSession);
    }

    @Override
    protected void postInitChannel(Channel channel) throws Exception {
        super.postInitChannel(channel);
        // Called after super so the hooks receive the pipeline with every handler already added.
        hooks.pipelineReady(channel);
    }

    @Override
    protected void initSession(BedrockClientSession session) {
        // Hands each new session to the hooks; this initializer sets up nothing else on it.
        hooks.sessionStarted(session);
    }

    static final class Peer extends BedrockPeer {
        Peer(Channel channel, BedrockSessionFactory sessionFactory) {
            super(channel, sessionFactory);
        }

        public void enableEncryption(SecretKey key) {
            // Bedrock-level encryption is not applied over NetherNet.
        }

        public int getRakVersion() {
            // A fixed value from BedrockVersion, the same for every channel.
            return BedrockVersion.RAKNET_PROTOCOL;
        }
    }

    /**
     * Holds no per-channel state, so the single INSTANCE can be reused; Netty refuses to add a
     * handler that is not marked sharable to more than one pipeline.
     */
    @ChannelHandler.Sharable
    static final class FrameCodec extends MessageToMessageCodec<ByteBuf, BedrockBatchWrapper> {
        static final FrameCodec INSTANCE = new FrameCodec();

        @Override
        protected void encode(ChannelHandlerContext ctx, BedrockBatchWrapper batch, List<Object> out) {
            // Only the compressed buffer is forwarded, so a batch that skipped the compression
            // codec fails here instead of sending an empty frame.
            if (batch.getCompressed() == null) {
                throw new IllegalStateException("Bedrock batch was not compressed");
            }
            // Retained because the encoder releases the batch after encode returns; the slice
            // keeps the bytes alive until they are written.
            out.add(batch.getCompressed().retainedSlice());
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
            // An empty frame produces no batch.
            if (frame.isReadable()) {
                // Retained slice of the whole frame, since the decoder releases the frame once
                // decode returns.
                out.add(BedrockBatchWrapper.newInstance(frame.readRetainedSlice(frame.readableBytes()), null));
            }
        }
    }
}
