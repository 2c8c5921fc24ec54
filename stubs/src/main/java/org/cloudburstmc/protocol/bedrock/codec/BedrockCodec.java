// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A protocol version: maps packet classes to ids and serializers. */
public final class BedrockCodec {
    private final int protocolVersion;
    private final int raknetProtocolVersion;
    private final String minecraftVersion;
    private final Map<Class<?>, BedrockPacketDefinition<?>> byClass;
    private final Map<Integer, BedrockPacketDefinition<?>> byId = new LinkedHashMap<>();

    private BedrockCodec(Builder builder) {
        this.protocolVersion = builder.protocolVersion;
        this.raknetProtocolVersion = builder.raknetProtocolVersion;
        this.minecraftVersion = builder.minecraftVersion;
        this.byClass = new LinkedHashMap<>(builder.packets);
        for (BedrockPacketDefinition<?> definition : byClass.values()) {
            byId.put(definition.getId(), definition);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getRaknetProtocolVersion() {
        return raknetProtocolVersion;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    /** The definition of a packet class, or null when this codec has none. */
    @SuppressWarnings("unchecked")
    public <T> BedrockPacketDefinition<T> getPacketDefinition(Class<T> packetClass) {
        return (BedrockPacketDefinition<T>) byClass.get(packetClass);
    }

    public BedrockPacketDefinition<?> getPacketDefinition(int id) {
        return byId.get(id);
    }

    /** Reads the packet body for {@code id}; throws PacketSerializeException for unknown ids or bad data. */
    @SuppressWarnings("unchecked")
    public Object tryDecode(BedrockCodecHelper helper, ByteBuf buf, int id) {
        BedrockPacketDefinition<Object> definition = (BedrockPacketDefinition<Object>) byId.get(id);
        // Unknown ids throw here, while the library's codec decodes them as an UnknownPacket that
        // keeps the id and raw payload.
        if (definition == null) {
            throw new PacketSerializeException("Unknown packet id " + id + " in protocol " + protocolVersion);
        }
        Object packet = definition.getFactory().get();
        try {
            definition.getSerializer().deserialize(buf, helper, packet);
        } catch (PacketSerializeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new PacketSerializeException("Error decoding " + packet.getClass().getSimpleName() + " (id " + id + ")", e);
        }
        return packet;
    }

    /** Writes the packet body; returns its id. */
    @SuppressWarnings("unchecked")
    public int tryEncode(BedrockCodecHelper helper, ByteBuf buf, Object packet) {
        BedrockPacketDefinition<Object> definition = (BedrockPacketDefinition<Object>) byClass.get(packet.getClass());
        if (definition == null) {
            throw new PacketSerializeException(packet.getClass().getSimpleName() + " is not in protocol " + protocolVersion);
        }
        try {
            definition.getSerializer().serialize(buf, helper, packet);
        } catch (PacketSerializeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new PacketSerializeException("Error encoding " + packet.getClass().getSimpleName(), e);
        }
        return definition.getId();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.protocolVersion = protocolVersion;
        builder.raknetProtocolVersion = raknetProtocolVersion;
        builder.minecraftVersion = minecraftVersion;
        builder.packets.putAll(byClass);
        return builder;
    }

    @Override
    public String toString() {
        return "BedrockCodec(" + protocolVersion + ", " + minecraftVersion + ")";
    }

    public static final class Builder {
        private final Map<Class<?>, BedrockPacketDefinition<?>> packets = new LinkedHashMap<>();
        private int protocolVersion = -1;
        private int raknetProtocolVersion = 11;
        private String minecraftVersion;

        private Builder() {
        }

        public Builder protocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder raknetProtocolVersion(int raknetProtocolVersion) {
            this.raknetProtocolVersion = raknetProtocolVersion;
            return this;
        }

        public Builder minecraftVersion(String minecraftVersion) {
            this.minecraftVersion = minecraftVersion;
            return this;
        }

        public <T> Builder registerPacket(Supplier<T> factory, BedrockPacketSerializer<T> serializer, int id) {
            packets.put(factory.get().getClass(), new BedrockPacketDefinition<>(id, factory, serializer));
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> Builder updateSerializer(Class<T> packetClass, BedrockPacketSerializer<T> serializer) {
            BedrockPacketDefinition<T> old = (BedrockPacketDefinition<T>) packets.get(packetClass);
            if (old == null) {
                throw new IllegalArgumentException(packetClass.getSimpleName() + " is not registered");
            }
            packets.put(packetClass, new BedrockPacketDefinition<>(old.getId(), old.getFactory(), serializer));
            return this;
        }

        public BedrockCodec build() {
            if (protocolVersion < 0 || minecraftVersion == null) {
                throw new IllegalStateException("A codec needs a protocol and a Minecraft version");
            }
            return new BedrockCodec(this);
        }
    }
}
