// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.initializer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import org.cloudburstmc.protocol.bedrock.BedrockClientSession;
import org.cloudburstmc.protocol.bedrock.BedrockPeer;
import org.cloudburstmc.protocol.bedrock.PacketDirection;
import org.cloudburstmc.protocol.bedrock.netty.codec.FrameIdCodec;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.CompressionCodec;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.NoopCompression;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.SimpleCompressionStrategy;
import org.cloudburstmc.protocol.bedrock.netty.codec.packet.BedrockPacketCodec_v3;

/**
 * Builds a client channel: frame-id-codec, compression-codec, bedrock-packet-codec, bedrock-peer (head to tail).
 * The peer starts a session when the channel becomes active and hands it to {@link #initSession}.
 */
public abstract class BedrockClientInitializer extends ChannelInitializer<Channel> {
    @Override
    protected void initChannel(Channel channel) throws Exception {
        preInitChannel(channel);
        initPacketCodec(channel);
        channel.pipeline().addLast("bedrock-peer", createPeer(channel));
        postInitChannel(channel);
    }

    protected void preInitChannel(Channel channel) throws Exception {
        channel.attr(PacketDirection.ATTRIBUTE).set(PacketDirection.SERVER_BOUND);
        channel.pipeline()
                .addLast("frame-id-codec", new FrameIdCodec())
                .addLast("compression-codec", new CompressionCodec(new SimpleCompressionStrategy(new NoopCompression()), false));
    }

    protected void initPacketCodec(Channel channel) throws Exception {
        channel.pipeline().addLast("bedrock-packet-codec", new BedrockPacketCodec_v3());
    }

    protected BedrockPeer createPeer(Channel channel) {
        return new BedrockPeer(channel, this::createSession);
    }

    protected void postInitChannel(Channel channel) throws Exception {
    }

    protected BedrockClientSession createSession(BedrockPeer peer, int subClientId) {
        BedrockClientSession session = new BedrockClientSession(peer, subClientId);
        initSession(session);
        return session;
    }

    protected abstract void initSession(BedrockClientSession session);
}
