// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet;

import org.cloudburstmc.netty.channel.StandInChannel;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;

public class NetherNetChannel extends StandInChannel {
    private final NetherNetClientSignaling signaling;

    public NetherNetChannel(NetherNetClientSignaling signaling) {
        super("NetherNet");
        this.signaling = signaling;
    }

    public NetherNetClientSignaling getSignaling() {
        return signaling;
    }
}
