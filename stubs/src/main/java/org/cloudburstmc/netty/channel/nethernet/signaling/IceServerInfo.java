// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.signaling;

import java.util.List;

public record IceServerInfo(String username, String password, List<String> urls) {
}
