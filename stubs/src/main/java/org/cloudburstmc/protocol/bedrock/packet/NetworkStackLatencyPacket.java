// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Equality here is by identity, unlike the library's field-based equals.
 */
public class NetworkStackLatencyPacket implements BedrockPacket {
    private long timestamp;
    private boolean fromServer;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    @Override
    public String toString() {
        return "NetworkStackLatencyPacket(timestamp=" + timestamp + ", fromServer=" + fromServer + ")";
    }
}
