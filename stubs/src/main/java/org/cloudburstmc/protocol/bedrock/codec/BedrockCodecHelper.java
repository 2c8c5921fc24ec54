// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.EncodingSettings;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.protocol.common.DefinitionRegistry;
import org.cloudburstmc.protocol.common.NamedDefinition;
import org.cloudburstmc.protocol.common.util.VarInts;

/** Reads and writes the common Bedrock wire types, and holds the session's definition registries. */
public class BedrockCodecHelper {
    @FunctionalInterface
    public interface TriConsumer<A, B, C> {
        void accept(A a, B b, C c);
    }

    private DefinitionRegistry<ItemDefinition> itemDefinitions;
    private DefinitionRegistry<BlockDefinition> blockDefinitions;
    private DefinitionRegistry<NamedDefinition> cameraPresetDefinitions;
    private EncodingSettings encodingSettings;

    public DefinitionRegistry<ItemDefinition> getItemDefinitions() {
        return itemDefinitions;
    }

    public void setItemDefinitions(DefinitionRegistry<ItemDefinition> itemDefinitions) {
        this.itemDefinitions = itemDefinitions;
    }

    public DefinitionRegistry<BlockDefinition> getBlockDefinitions() {
        return blockDefinitions;
    }

    public void setBlockDefinitions(DefinitionRegistry<BlockDefinition> blockDefinitions) {
        this.blockDefinitions = blockDefinitions;
    }

    public void setCameraPresetDefinitions(DefinitionRegistry<NamedDefinition> cameraPresetDefinitions) {
        this.cameraPresetDefinitions = cameraPresetDefinitions;
    }

    public void setEncodingSettings(EncodingSettings encodingSettings) {
        this.encodingSettings = encodingSettings;
    }

    /** Unsigned var-int byte length, then UTF-8. */
    public String readString(ByteBuf buffer) {
        int length = VarInts.readUnsignedInt(buffer);
        if (length < 0 || length > buffer.readableBytes()) {
            throw new PacketSerializeException("String length " + length + " exceeds the " + buffer.readableBytes() + " readable bytes");
        }
        return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }

    /** A null string is written as an empty one. */
    public void writeString(ByteBuf buffer, String string) {
        // The library's helper rejects a null string with a NullPointerException instead of
        // writing it as empty.
        byte[] bytes = string == null ? new byte[0] : string.getBytes(StandardCharsets.UTF_8);
        VarInts.writeUnsignedInt(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }

    /** Most then least significant half, each a little-endian long. */
    public UUID readUuid(ByteBuf buffer) {
        return new UUID(buffer.readLongLE(), buffer.readLongLE());
    }

    public void writeUuid(ByteBuf buffer, UUID uuid) {
        buffer.writeLongLE(uuid == null ? 0L : uuid.getMostSignificantBits());
        buffer.writeLongLE(uuid == null ? 0L : uuid.getLeastSignificantBits());
    }

    public Vector3f readVector3f(ByteBuf buffer) {
        return Vector3f.from(buffer.readFloatLE(), buffer.readFloatLE(), buffer.readFloatLE());
    }

    public void writeVector3f(ByteBuf buffer, Vector3f vector) {
        buffer.writeFloatLE(vector.getX());
        buffer.writeFloatLE(vector.getY());
        buffer.writeFloatLE(vector.getZ());
    }

    private static int readCount(ByteBuf buffer) {
        int count = VarInts.readUnsignedInt(buffer);
        if (count < 0 || count > buffer.readableBytes()) {
            throw new PacketSerializeException("Array length " + count + " exceeds the " + buffer.readableBytes() + " readable bytes");
        }
        return count;
    }

    /** Unsigned var-int count, then the elements; appended to {@code list}. */
    public <T> void readArray(ByteBuf buffer, Collection<T> list, Function<ByteBuf, T> reader) {
        for (int i = readCount(buffer); i > 0; i--) {
            list.add(reader.apply(buffer));
        }
    }

    public <T> void readArray(ByteBuf buffer, Collection<T> list, BiFunction<ByteBuf, BedrockCodecHelper, T> reader) {
        for (int i = readCount(buffer); i > 0; i--) {
            list.add(reader.apply(buffer, this));
        }
    }

    public <T> T[] readArray(ByteBuf buffer, T[] array, Function<ByteBuf, T> reader) {
        List<T> list = new ArrayList<>();
        readArray(buffer, list, reader);
        return list.toArray(array);
    }

    public <T> void writeArray(ByteBuf buffer, Collection<T> list, BiConsumer<ByteBuf, T> writer) {
        VarInts.writeUnsignedInt(buffer, list.size());
        for (T element : list) {
            writer.accept(buffer, element);
        }
    }

    public <T> void writeArray(ByteBuf buffer, Collection<T> list, TriConsumer<ByteBuf, BedrockCodecHelper, T> writer) {
        VarInts.writeUnsignedInt(buffer, list.size());
        for (T element : list) {
            writer.accept(buffer, this, element);
        }
    }

    /** A null array is written as an empty one. */
    public <T> void writeArray(ByteBuf buffer, T[] array, BiConsumer<ByteBuf, T> writer) {
        writeArray(buffer, array == null ? List.<T>of() : Arrays.asList(array), writer);
    }

    /** A presence flag, then the value when present. */
    public <T> T readOptional(ByteBuf buffer, T nonPresent, BiFunction<ByteBuf, BedrockCodecHelper, T> reader) {
        return buffer.readBoolean() ? reader.apply(buffer, this) : nonPresent;
    }

    public <T> void writeOptionalNull(ByteBuf buffer, T value, BiConsumer<ByteBuf, T> writer) {
        buffer.writeBoolean(value != null);
        if (value != null) {
            writer.accept(buffer, value);
        }
    }
}
