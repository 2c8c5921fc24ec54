// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock;

import io.netty.util.AttributeKey;

public enum PacketDirection {
    SERVER_BOUND, CLIENT_BOUND;

    /** Which way this side's outgoing packets travel. */
    public static final AttributeKey<PacketDirection> ATTRIBUTE = AttributeKey.valueOf("bedrock_packet_direction");
}
