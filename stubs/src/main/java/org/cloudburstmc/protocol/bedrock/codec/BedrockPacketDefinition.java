// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec;

import java.util.function.Supplier;

/** One packet of a codec: its id, how to create an empty one and its serializer. */
public final class BedrockPacketDefinition<T> {
    private final int id;
    private final Supplier<T> factory;
    private final BedrockPacketSerializer<T> serializer;

    public BedrockPacketDefinition(int id, Supplier<T> factory, BedrockPacketSerializer<T> serializer) {
        this.id = id;
        this.factory = factory;
        this.serializer = serializer;
    }

    public int getId() {
        return id;
    }

    public Supplier<T> getFactory() {
        return factory;
    }

    public BedrockPacketSerializer<T> getSerializer() {
        return serializer;
    }
}
