// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel;

public enum TransportDisconnectReason {
    TIMED_OUT, CONNECTION_LOST, CLOSED_BY_REMOTE_PEER, ABORTED_BY_REMOTE_PEER, DISCONNECTED, SHUTTING_DOWN,
    NO_FREE_INCOMING_CONNECTIONS, BAD_PACKET, CONNECTION_REQUEST_FAILED, ALREADY_CONNECTED, IP_RECENTLY_CONNECTED,
    INCOMPATIBLE_PROTOCOL_VERSION, TRANSPORT_FAILED
}
