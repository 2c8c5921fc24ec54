// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.config;

import java.net.SocketAddress;

public final class NetherNetAddress extends SocketAddress {
    private final String networkId;

    public NetherNetAddress(String networkId) {
        this.networkId = networkId;
    }

    public String getNetworkId() {
        return networkId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetherNetAddress other && networkId.equals(other.networkId);
    }

    @Override
    public int hashCode() {
        return networkId.hashCode();
    }

    @Override
    public String toString() {
        return "nethernet:" + networkId;
    }
}
