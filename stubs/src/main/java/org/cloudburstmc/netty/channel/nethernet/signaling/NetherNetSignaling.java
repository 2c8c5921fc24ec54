// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.signaling;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;

public interface NetherNetSignaling {
    interface SignalHandler {
        void onSignal(String signal);
    }

    void setSignalHandler(String connectionId, SignalHandler handler);

    void removeSignalHandler(String connectionId);

    /** Sends one signal; by default a CONNECTREQUEST goes out as a description. */
    default void sendSignal(String targetNetworkId, String data) {
        NetherNetConstants.Signal signal = NetherNetConstants.parseSignal(data);
        if (signal != null && signal.type().equals("CONNECTREQUEST")) {
            sendDescription(targetNetworkId, signal.payload());
        }
    }

    default void sendDescription(String targetNetworkId, String description) {
    }

    default boolean usesTrickleIce() {
        return true;
    }

    String getLocalNetworkId();

    boolean isActive();

    void close();
}
