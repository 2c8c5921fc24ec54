// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.network;

import io.netty.channel.Channel;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import java.util.function.Supplier;

public final class EventLoopGroupHolder {
    private static final EventLoopGroupHolder LOCAL =
            new EventLoopGroupHolder(() -> new DefaultEventLoopGroup(0, new DefaultThreadFactory("Netty Local Client IO", true)),
                    LocalChannel.class, LocalServerChannel.class);
    private static final EventLoopGroupHolder NIO =
            new EventLoopGroupHolder(() -> new NioEventLoopGroup(0, new DefaultThreadFactory("Netty Client IO", true)),
                    NioSocketChannel.class, NioServerSocketChannel.class);

    private final Supplier<EventLoopGroup> factory;
    private final Class<? extends Channel> channelCls;
    private final Class<? extends ServerChannel> serverChannelCls;
    private EventLoopGroup group;

    private EventLoopGroupHolder(Supplier<EventLoopGroup> factory, Class<? extends Channel> channelCls,
            Class<? extends ServerChannel> serverChannelCls) {
        this.factory = factory;
        this.channelCls = channelCls;
        this.serverChannelCls = serverChannelCls;
    }

    public static EventLoopGroupHolder local() {
        return LOCAL;
    }

    public static EventLoopGroupHolder remote(boolean nativeTransport) {
        // nativeTransport is ignored, so NIO is always returned, while the game picks epoll or
        // kqueue when native transport is asked for and available.
        return NIO;
    }

    public synchronized EventLoopGroup eventLoopGroup() {
        if (group == null) group = factory.get();
        return group;
    }

    public Class<? extends Channel> channelCls() {
        return channelCls;
    }

    public Class<? extends ServerChannel> serverChannelCls() {
        return serverChannelCls;
    }
}
