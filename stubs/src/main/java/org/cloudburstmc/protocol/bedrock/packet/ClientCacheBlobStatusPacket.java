// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

/**
 * Unlike the library class, equals here uses identity, not the ack and nak lists.
 */
public class ClientCacheBlobStatusPacket implements BedrockPacket {
    private LongList acks = new LongArrayList();
    private LongList naks = new LongArrayList();

    public LongList getAcks() {
        return acks;
    }

    public void setAcks(LongList acks) {
        this.acks = acks;
    }

    public LongList getNaks() {
        return naks;
    }

    public void setNaks(LongList naks) {
        this.naks = naks;
    }

    @Override
    public String toString() {
        return "ClientCacheBlobStatusPacket(acks=" + acks + ", naks=" + naks + ")";
    }
}
