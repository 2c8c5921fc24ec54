// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.raknet;

import org.cloudburstmc.netty.channel.StandInChannel;

public class RakChannel extends StandInChannel {
    public RakChannel() {
        super("RakNet");
    }
}
