// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.common;

public enum PacketSignal {
    HANDLED, UNHANDLED
}
