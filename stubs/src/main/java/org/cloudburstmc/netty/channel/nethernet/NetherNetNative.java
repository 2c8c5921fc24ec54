// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet;

public final class NetherNetNative {
    private NetherNetNative() {
    }

    /** The libdatachannel native library is never present here. */
    public static void initialize() {
        throw new UnsatisfiedLinkError("libdatachannel native library is not available");
    }
}
