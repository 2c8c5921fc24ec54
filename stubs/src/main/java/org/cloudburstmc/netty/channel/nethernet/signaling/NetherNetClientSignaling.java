// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.signaling;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface NetherNetClientSignaling extends NetherNetSignaling {
    interface FailureHandler {
        void onFailure(String reason);
    }

    CompletableFuture<List<IceServerInfo>> connect(SocketAddress remoteAddress);

    void setFailureHandler(FailureHandler handler);
}
