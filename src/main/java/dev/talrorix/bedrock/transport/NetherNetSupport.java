package dev.talrorix.bedrock.transport;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import org.cloudburstmc.netty.channel.nethernet.NetherNetNative;

/**
 * Whether the NetherNet transport can run on this machine.
 *
 * <p>NetherNet needs the {@code libdatachannel} native library. When it cannot be loaded the
 * Bedrock stack still joins through RakNet, so a missing library is logged once rather than
 * treated as an error.
 */
public final class NetherNetSupport {

    private static volatile boolean checked;
    private static volatile String unavailable;

    private NetherNetSupport() {
    }

    /** Why NetherNet is unavailable, or {@code null} when it is usable. */
    public static String unavailableReason() {
        // The reason is written before checked. A reader that sees checked true therefore also
        // sees the reason.
        if (!checked) {
            synchronized (NetherNetSupport.class) {
                if (!checked) {
                    // Loading is attempted once per process. A failure is cached and not retried.
                    try {
                        NetherNetNative.initialize();
                        DebugStats.note("net.nethernet", "available");
                    } catch (LinkageError | RuntimeException e) {
                        unavailable = "libdatachannel native library could not be loaded (" + e + ")";
                        DebugStats.note("net.nethernet", "unavailable");
                        Talrorix.LOG.warn(
                                "NetherNet is unavailable, Bedrock joins will use RakNet only: {}",
                                unavailable);
                    }
                    checked = true;
                }
            }
        }
        return unavailable;
    }

    public static boolean available() {
        return unavailableReason() == null;
    }
}
