// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cloudburstmc.netty.channel.TransportDisconnectReason;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.netty.BedrockPacketWrapper;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.CompressionCodec;
import org.cloudburstmc.protocol.bedrock.netty.codec.compression.CompressionStrategy;
import org.cloudburstmc.protocol.bedrock.netty.codec.packet.BedrockPacketCodec_v3;

/** The pipeline's end: owns the sessions, routes decoded packets to them and tells them when the channel closes. */
public class BedrockPeer extends ChannelInboundHandlerAdapter {
    private final Channel channel;
    private final BedrockSessionFactory sessionFactory;
    private final Map<Integer, BedrockClientSession> sessions = new ConcurrentHashMap<>();
    private final BedrockCodecHelper codecHelper = new BedrockCodecHelper();
    private volatile TransportDisconnectReason disconnectReason;

    public BedrockPeer(Channel channel, BedrockSessionFactory sessionFactory) {
        this.channel = channel;
        this.sessionFactory = sessionFactory;
    }

    public BedrockCodecHelper getCodecHelper() {
        return codecHelper;
    }

    public void setCodec(BedrockCodec codec) {
        BedrockPacketCodec_v3 packetCodec = channel.pipeline().get(BedrockPacketCodec_v3.class);
        if (packetCodec != null) {
            packetCodec.setCodec(codec, codecHelper);
        }
    }

    /** Switches to compressed, algorithm-prefixed batches with this strategy. */
    public void setCompression(CompressionStrategy strategy) {
        CompressionCodec replacement = new CompressionCodec(strategy, true);
        if (channel.pipeline().get("compression-codec") != null) {
            channel.pipeline().replace("compression-codec", "compression-codec", replacement);
        } else {
            channel.pipeline().addBefore("bedrock-packet-codec", "compression-codec", replacement);
        }
    }

    public void close() {
        channel.close();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        if (channel.isActive()) {
            start();
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        start();
        super.channelActive(ctx);
    }

    private void start() {
        sessions.computeIfAbsent(0, id -> sessionFactory.createSession(this, id));
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof BedrockPacketWrapper wrapper)) {
            super.channelRead(ctx, msg);
            return;
        }
        try {
            BedrockClientSession session = sessions.get(wrapper.getTargetSubClientId());
            if (session == null) {
                session = sessions.get(0);
            }
            if (session != null) {
                session.onPacket(wrapper.getPacket());
            }
        } finally {
            wrapper.release();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
        if (event instanceof TransportDisconnectReason reason && disconnectReason == null) {
            disconnectReason = reason;
        }
        super.userEventTriggered(ctx, event);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        TransportDisconnectReason reason = disconnectReason;
        String message = reason == null ? "Disconnected" : reason.name();
        for (BedrockClientSession session : sessions.values()) {
            session.onDisconnect(message);
        }
        super.channelInactive(ctx);
    }
}
