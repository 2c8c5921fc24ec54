// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.config;

import io.netty.channel.ChannelOption;

import org.cloudburstmc.netty.util.nethernet.OperatorIdentity;

public final class NetherChannelOption {
    public static final ChannelOption<Integer> NETHER_CLIENT_HANDSHAKE_TIMEOUT_MS = ChannelOption.valueOf("NETHER_CLIENT_HANDSHAKE_TIMEOUT_MS");
    public static final ChannelOption<Integer> NETHER_CLIENT_MAX_HANDSHAKE_ATTEMPTS = ChannelOption.valueOf("NETHER_CLIENT_MAX_HANDSHAKE_ATTEMPTS");
    public static final ChannelOption<OperatorIdentity> NETHER_CLIENT_IDENTITY = ChannelOption.valueOf("NETHER_CLIENT_IDENTITY");

    private NetherChannelOption() {
    }
}
