// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.signaling;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

/** LAN discovery signaling; the stand-in has no NetherNet peer to discover. */
public class NetherNetDiscoverySignaling implements NetherNetClientSignaling {
    private final String localNetworkId = Long.toUnsignedString(ThreadLocalRandom.current().nextLong());
    private volatile boolean active = true;

    @Override
    public CompletableFuture<List<IceServerInfo>> connect(SocketAddress remoteAddress) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("NetherNet LAN discovery is not available"));
    }

    @Override
    public void setFailureHandler(FailureHandler handler) {
    }

    @Override
    public void setSignalHandler(String connectionId, SignalHandler handler) {
    }

    @Override
    public void removeSignalHandler(String connectionId) {
    }

    @Override
    public String getLocalNetworkId() {
        return localNetworkId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void close() {
        active = false;
    }
}
