// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.signaling;

public final class HttpSignalingSettings {
    public enum Scheme { AUTO, HTTP, HTTPS }

    private HttpSignalingSettings() {
    }
}
