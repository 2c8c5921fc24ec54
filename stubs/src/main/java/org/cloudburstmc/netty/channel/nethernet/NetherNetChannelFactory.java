// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet;

import io.netty.channel.ChannelFactory;

import java.util.function.Supplier;

import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;

public final class NetherNetChannelFactory implements ChannelFactory<NetherNetChannel> {
    private final Supplier<? extends NetherNetClientSignaling> signaling;

    private NetherNetChannelFactory(Supplier<? extends NetherNetClientSignaling> signaling) {
        this.signaling = signaling;
    }

    public static NetherNetChannelFactory client(NetherNetClientSignaling signaling) {
        return new NetherNetChannelFactory(() -> signaling);
    }

    public static NetherNetChannelFactory client(Supplier<NetherNetClientSignaling> signaling) {
        return new NetherNetChannelFactory(signaling);
    }

    @Override
    public NetherNetChannel newChannel() {
        return new NetherNetChannel(signaling.get());
    }
}
