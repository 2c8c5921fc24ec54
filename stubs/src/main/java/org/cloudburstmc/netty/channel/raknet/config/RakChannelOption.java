// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.raknet.config;

import io.netty.channel.ChannelOption;

public final class RakChannelOption {
    public static final ChannelOption<Integer> RAK_PROTOCOL_VERSION = ChannelOption.valueOf("RAK_PROTOCOL_VERSION");
    public static final ChannelOption<Long> RAK_GUID = ChannelOption.valueOf("RAK_GUID");
    public static final ChannelOption<Integer> RAK_CLIENT_INTERNAL_ADDRESSES = ChannelOption.valueOf("RAK_CLIENT_INTERNAL_ADDRESSES");
    public static final ChannelOption<Boolean> RAK_COMPATIBILITY_MODE = ChannelOption.valueOf("RAK_COMPATIBILITY_MODE");
    public static final ChannelOption<Boolean> RAK_IP_DONT_FRAGMENT = ChannelOption.valueOf("RAK_IP_DONT_FRAGMENT");
    public static final ChannelOption<Long> RAK_CONNECT_TIMEOUT = ChannelOption.valueOf("RAK_CONNECT_TIMEOUT");
    public static final ChannelOption<Long> RAK_SESSION_TIMEOUT = ChannelOption.valueOf("RAK_SESSION_TIMEOUT");

    private RakChannelOption() {
    }
}
