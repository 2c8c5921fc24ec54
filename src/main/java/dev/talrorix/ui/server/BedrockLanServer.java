/*
 * A LAN list entry for one Bedrock advertisement. The constructor names it by the code-free MOTD
 * and a host:port address, and update swaps in a newer result and stamps the time, which expiry
 * compares against.
 */
package dev.talrorix.ui.server;

import dev.talrorix.bedrock.BedrockPinger;

import net.minecraft.client.server.LanServer;
import net.minecraft.util.Util;

/** A Bedrock server found on the LAN, shown in the vanilla LAN list. */
public final class BedrockLanServer extends LanServer {

    private volatile BedrockPinger.PingResult ping;
    private volatile long lastSeenMillis;

    public BedrockLanServer(BedrockPinger.PingResult ping) {
        super(BedrockFormatting.strip(ping.motd()), address(ping.host(), ping.port()));
        this.ping = ping;
        this.lastSeenMillis = Util.getMillis();
    }

    /** Joins host and port, bracketing IPv6 hosts. */
    public static String address(String host, int port) {
        return host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]:" + port : host + ":" + port;
    }

    public BedrockPinger.PingResult result() {
        return ping;
    }

    public void update(BedrockPinger.PingResult newer) {
        this.ping = newer;
        this.lastSeenMillis = Util.getMillis();
        updatePingTime();
    }

    public long lastSeen() {
        return lastSeenMillis;
    }
}
