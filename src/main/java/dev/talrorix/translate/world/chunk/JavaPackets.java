/*
 * Creates Minecraft packet objects whose constructors are not public, using method handles
 * resolved once when the class initializes. chunkData takes the heightmaps and section bytes from
 * JavaChunkBuilder, together with a list of opaque entries made by blockEntityInfo.
 * blockEntityData builds a standalone block-entity update.
 */
package dev.talrorix.translate.world.chunk;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds Java clientbound chunk and block-entity packets through their private constructors.
 *
 * <p>{@code block_entity_info} is {@code (byte packedXZ, short y, type, Optional<CompoundTag> tag)}.</p>
 */
public final class JavaPackets {

    private static final MethodHandle CHUNK_DATA;
    private static final MethodHandle BLOCK_ENTITY_INFO;
    private static final MethodHandle BLOCK_ENTITY_DATA;

    static {
        // If any constructor cannot be found, the class fails to initialize, so every later use of
        // it fails as well.
        try {
            var lookup = MethodHandles.lookup();
            var chunk = MethodHandles.privateLookupIn(ClientboundLevelChunkPacketData.class, lookup);
            CHUNK_DATA = chunk.findConstructor(ClientboundLevelChunkPacketData.class,
                    MethodType.methodType(void.class, Map.class, byte[].class, List.class));
            // The nested class is found by its binary name, since it can't be referenced here by
            // type.
            var infoClass = Class.forName(ClientboundLevelChunkPacketData.class.getName() + "$BlockEntityInfo");
            var infoLookup = MethodHandles.privateLookupIn(infoClass, lookup);
            BLOCK_ENTITY_INFO = infoLookup.findConstructor(infoClass,
                    MethodType.methodType(void.class, byte.class, short.class, BlockEntityType.class, Optional.class));
            var data = MethodHandles.privateLookupIn(ClientboundBlockEntityDataPacket.class, lookup);
            BLOCK_ENTITY_DATA = data.findConstructor(ClientboundBlockEntityDataPacket.class,
                    MethodType.methodType(void.class, BlockPos.class, BlockEntityType.class, CompoundTag.class));
        } catch (final ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private JavaPackets() {}

    public static ClientboundLevelChunkPacketData chunkData(
            final Map<Heightmap.Types, long[]> heightmaps,
            final byte[] sections,
            final List<Object> blockEntityInfos) {
        try {
            // invoke, not invokeExact, so argument types are adapted to the handle. Any failure,
            // including one thrown by the constructor, comes back as an IllegalStateException.
            return (ClientboundLevelChunkPacketData) CHUNK_DATA.invoke(heightmaps, sections, blockEntityInfos);
        } catch (final Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** One chunk-relative block entity entry; its class isn't accessible here, so it is returned as an Object. */
    public static Object blockEntityInfo(
            final int x, final int y, final int z, final BlockEntityType<?> type, final CompoundTag tag) {
        try {
            // Only the low four bits of x and z are kept, with x in the high nibble. For example,
            // x = -3 and z = 5 give (13 << 4) | 5 = 213, which as a byte is -43.
            var packed = (byte) (((x & 15) << 4) | (z & 15));
            // A null or empty tag is sent as Optional.empty(), and y is narrowed to a short.
            return BLOCK_ENTITY_INFO.invoke(packed, (short) y, type, Optional.ofNullable(tag == null || tag.isEmpty() ? null : tag));
        } catch (final Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    public static ClientboundBlockEntityDataPacket blockEntityData(
            final BlockPos pos, final BlockEntityType<?> type, final CompoundTag tag) {
        try {
            // The tag is passed as given, null included.
            return (ClientboundBlockEntityDataPacket) BLOCK_ENTITY_DATA.invoke(pos, type, tag);
        } catch (final Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
