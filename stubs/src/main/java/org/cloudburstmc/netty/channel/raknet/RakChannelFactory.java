// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.raknet;

import io.netty.channel.ChannelFactory;
import io.netty.channel.socket.DatagramChannel;

public final class RakChannelFactory implements ChannelFactory<RakChannel> {
    private RakChannelFactory() {
    }

    /**
     * Ignores datagramChannel; the library's client factory uses it.
     */
    public static RakChannelFactory client(Class<? extends DatagramChannel> datagramChannel) {
        return new RakChannelFactory();
    }

    @Override
    public RakChannel newChannel() {
        return new RakChannel();
    }
}
