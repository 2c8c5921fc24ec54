// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel;

import io.netty.channel.AbstractChannel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelMetadata;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelOutboundBuffer;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelConfig;
import io.netty.channel.EventLoop;

import java.net.ConnectException;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Common base of the stand-in transport channels: keeps its options, never connects. */
public abstract class StandInChannel extends AbstractChannel {
    private static final ChannelMetadata METADATA = new ChannelMetadata(false);
    private final Map<ChannelOption<?>, Object> options = new ConcurrentHashMap<>();
    private final ChannelConfig config = new DefaultChannelConfig(this) {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T getOption(ChannelOption<T> option) {
            Object value = options.get(option);
            return value != null ? (T) value : super.getOption(option);
        }

        @Override
        public <T> boolean setOption(ChannelOption<T> option, T value) {
            // Unknown options are kept in the map and reported as set, where DefaultChannelConfig
            // returns false for them.
            if (!super.setOption(option, value)) {
                options.put(option, value);
            }
            return true;
        }
    };
    private volatile boolean open = true;
    private volatile SocketAddress local;
    private final String transport;

    protected StandInChannel(String transport) {
        super(null);
        this.transport = transport;
    }

    public long getPing() {
        return -1L;
    }

    @Override
    protected AbstractUnsafe newUnsafe() {
        return new AbstractUnsafe() {
            @Override
            public void connect(SocketAddress remote, SocketAddress localAddress, ChannelPromise promise) {
                // Every connect fails and closes the channel, unlike the real transport, which
                // opens a connection.
                promise.tryFailure(new ConnectException(transport + " is not available here: cannot reach " + remote));
                close(voidPromise());
            }
        };
    }

    @Override
    protected boolean isCompatible(EventLoop loop) {
        return true;
    }

    @Override
    protected SocketAddress localAddress0() {
        return local;
    }

    @Override
    protected SocketAddress remoteAddress0() {
        return null;
    }

    @Override
    protected void doBind(SocketAddress address) {
        local = address;
    }

    @Override
    protected void doDisconnect() {
        doClose();
    }

    @Override
    protected void doClose() {
        open = false;
    }

    @Override
    protected void doBeginRead() {
    }

    @Override
    protected void doWrite(ChannelOutboundBuffer in) {
        while (in.current() != null) {
            // Fails each queued write with ClosedChannelException, so nothing is ever sent.
            in.remove(new ClosedChannelException());
        }
    }

    @Override
    public ChannelConfig config() {
        return config;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public ChannelMetadata metadata() {
        return METADATA;
    }
}
