// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec;

public class PacketSerializeException extends RuntimeException {
    public PacketSerializeException(String message) {
        super(message);
    }

    public PacketSerializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
