/*
 * Converts one Bedrock chunk column into the pieces of a Java chunk packet. build walks the Java
 * section range bottom to top and maps each section to a Bedrock slot. It fills block states
 * through fillStates and biomes through fillBiomes. Along the way it collects block entities, item
 * frames, moving blocks and exact-collision positions into one shared Spots accumulator. Once all
 * sections exist, VerticalStates.apply runs over the whole array, then heightmaps are computed
 * from the resulting states and the sections are serialized into one byte array. The returned
 * Built carries both the bytes and the live section objects.
 */
package dev.talrorix.translate.world.chunk;

import dev.talrorix.translate.world.block.BlockMappings;
import dev.talrorix.translate.world.block.BlockTag;
import dev.talrorix.translate.world.blockentity.BlockEntityStates;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;

import org.cloudburstmc.nbt.NbtMap;

/**
 * Turns a {@link ChunkColumn} into {@code ClientboundLevelChunkPacketData} ingredients: the section
 * buffer and heightmaps, and the block-entity list.
 */
public final class JavaChunkBuilder {

    /** The heightmaps the Java client maintains. */
    private static final Heightmap.Types[] CLIENT_HEIGHTMAPS = {
            Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.MOTION_BLOCKING,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
    };

    /** A block entity to emit, or a moving block. */
    public record BlockEntitySpot(
            int x, int y, int z,
            BlockTag tag,
            BlockState state,
            BlockEntityType<?> type,
            NbtMap bedrock) {}

    /** A block stored under Bedrock's item-frame id. */
    public record ItemFrameSpot(int x, int y, int z, int runtimeId) {}

    /** Everything the packet wrapper and the block-entity emitter need. */
    public record Built(
            int chunkX, int chunkZ,
            byte[] sections,
            Map<Heightmap.Types, long[]> heightmaps,
            List<BlockEntitySpot> blockEntities,
            List<ItemFrameSpot> itemFrames,
            LevelChunkSection[] javaSections,
            List<BlockEntitySpot> movingBlocks,
            LongArrayList collisionPositions,
            IntArrayList collisionIds) {}

    /**
     * Accumulator passed through every fillStates call of one build. collisionPositions and
     * collisionShapes are parallel: entry k of one matches entry k of the other.
     */
    private record Spots(
            List<BlockEntitySpot> blockEntities,
            List<ItemFrameSpot> itemFrames,
            List<BlockEntitySpot> movingBlocks,
            LongArrayList collisionPositions,
            IntArrayList collisionShapes) {}

    private JavaChunkBuilder() {}

    /**
     * Converts every section of {@code column} to Java; heightmaps come from the converted data.
     */
    public static Built build(
            final ChunkColumn column,
            final DimensionInfo dimension,
            final BlockMappings mappings,
            final PalettedContainerFactory factory,
            final IntFunction<Holder<Biome>> biomes
    ) {
        final int sections = dimension.javaSections();
        // out[j] is the Java section at javaMinSection + j.
        final LevelChunkSection[] out = new LevelChunkSection[sections];
        final Spots spots = new Spots(
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new LongArrayList(), new IntArrayList());

        final int air = mappings.airRuntimeId;
        final int baseX = column.x << 4;
        final int baseZ = column.z << 4;
        // Biome filler for sections without biome data. It is replaced by each section that has
        // data, so gaps inherit from the nearest section below, or the factory default if there is
        // none.
        Holder<Biome> lastBiomes = factory.defaultBiome();

        for (int j = 0; j < sections; j++) {
            final int sectionY = dimension.javaMinSection() + j;
            // Java sections outside Bedrock's range get index -1, so they get no blocks and no
            // biome cells.
            final int index = dimension.bedrockIndex(sectionY);
            final BedrockSection section = index < 0 ? null : column.section(index);
            final int[] biomeCells = index < 0 ? null : column.biomes[index];

            final PalettedContainer<BlockState> states = section == null
                    ? factory.createForBlockStates()
                    : fillStates(section, mappings, factory, column, baseX, sectionY << 4, baseZ, air, spots);

            final PalettedContainer<Holder<Biome>> sectionBiomes;
            if (biomeCells == null) {
                // No biome data for this section; inherit the last biome from below.
                sectionBiomes = new PalettedContainer<>(lastBiomes, factory.biomeStrategy());
            } else {
                sectionBiomes = fillBiomes(biomeCells, factory, biomes);
                // The last cell in fillBiomes' (qy << 4) | (qz << 2) | qx order lies in the top
                // layer, so a section above without data inherits that corner's biome.
                lastBiomes = biomes.apply(biomeCells[biomeCells.length - 1]);
            }

            out[j] = new LevelChunkSection(states, sectionBiomes);
        }

        // Runs on the finished array before heightmaps and serialization, so both see whatever it
        // changes.
        VerticalStates.apply(out);
        final Map<Heightmap.Types, long[]> heightmaps = heightmaps(out, dimension);
        // Sum the serialized sizes so the buffer is exactly as large as the written sections.
        var size = 0;
        for (var section : out) size += section.getSerializedSize();
        var buffer = new byte[size];
        var writer = new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
        // A buffer wrapped around a byte array starts with its writer index at the array's end.
        // Resetting it to 0 makes the writes fill the array from its start.
        writer.writerIndex(0);
        // Sections are written bottom to top, the same order in which their sizes were summed.
        for (var section : out) section.write(writer);

        return new Built(
                column.x, column.z, buffer, heightmaps,
                spots.blockEntities(), spots.itemFrames(),
                out,
                spots.movingBlocks(), spots.collisionPositions(), spots.collisionShapes());
    }

    /** One Bedrock section's blocks as a Java {@link PalettedContainer}. */
    private static PalettedContainer<BlockState> fillStates(
            final BedrockSection section,
            final BlockMappings mappings,
            final PalettedContainerFactory factory,
            final ChunkColumn column,
            final int baseX,
            final int baseY,
            final int baseZ,
            final int air,
            final Spots spots
    ) {
        final IdStorage layer0 = section.layer(0);
        // The second layer is read only when the section reports extra content relative to air;
        // otherwise every cell's second-layer id counts as air.
        final boolean extra = section.hasExtraLayer(air);
        final IdStorage layer1 = extra ? section.layer(1) : null;

        // Resolve each palette entry once instead of once per cell.
        final int paletteSize = layer0.paletteSize();
        final BlockState[] paletteStates = new BlockState[paletteSize];
        final BlockTag[] paletteTags = new BlockTag[paletteSize];
        // Tables indexed by palette slot. paletteShapes holds the global id for exact-collision
        // blocks and -1 for all others.
        final int[] paletteShapes = new int[paletteSize];
        // Tagged blocks, block entities, exact collision shapes and a second layer need per-cell
        // work; a section with none of them takes the fast path.
        var special = extra;
        for (var p = 0; p < paletteSize; p++) {
            final int id = layer0.paletteEntry(p);
            paletteStates[p] = mappings.java(id);
            paletteTags[p] = mappings.tag(id);
            paletteShapes[p] = mappings.exactCollision(id) ? mappings.global(id) : -1;
            if (paletteTags[p] != BlockTag.NONE || paletteStates[p].hasBlockEntity() || paletteShapes[p] >= 0) {
                special = true;
            }
        }

        // Fast path: one palette entry with nothing per-cell needs no loop. An air section returns
        // the fresh container, anything else a single-value one.
        if (layer0.isSingle() && !special) {
            final BlockState only = paletteStates[0];
            return only.isAir()
                    ? factory.createForBlockStates()
                    : new PalettedContainer<>(only, factory.blockStatesStrategy());
        }

        final var states = factory.createForBlockStates();
        // Cells are read by Bedrock's index and written by Java's (x, y, z), so the loop order
        // only sets the order in which spots are collected.
        for (var y = 0; y < 16; y++) {
            for (var z = 0; z < 16; z++) {
                for (var x = 0; x < 16; x++) {
                    // Bedrock's index: Y in the low bits.
                    final int index = (x << 8) | (z << 4) | y;
                    // paletteIndex rather than get, so the per-entry tables above can be used.
                    final int p = layer0.paletteIndex(index);
                    BlockState state = paletteStates[p];
                    if (special) {
                        final BlockTag tag = paletteTags[p];
                        final int wx = baseX + x;
                        final int wy = baseY + y;
                        final int wz = baseZ + z;
                        final int id0 = layer0.paletteEntry(p);

                        // Item frames are recorded for every tagged cell, whatever happens below.
                        if (tag == BlockTag.ITEM_FRAME) {
                            spots.itemFrames().add(new ItemFrameSpot(wx, wy, wz, id0));
                        }
                        // The column's NBT is looked up only for tags that carry a block entity.
                        final NbtMap be = tag.isBlockEntity() ? column.blockEntity(wx, wy, wz) : null;
                        final int id1 = layer1 == null ? air : layer1.get(index);
                        if (be != null || id1 != air) {
                            // The block entity or the second layer can change the Java state.
                            state = ChunkColumn.javaState(mappings, id0, id1, be, wx, wz);
                        }
                        // A moving block with NBT goes only to movingBlocks, with no type. One
                        // without NBT falls through to the ordinary block-entity check.
                        if (tag == BlockTag.MOVING_BLOCK && be != null) {
                            // Moving blocks are collected apart from ordinary block entities.
                            spots.movingBlocks().add(new BlockEntitySpot(wx, wy, wz, tag, state, null, be));
                        } else if (state.hasBlockEntity()) {
                            final BlockEntityType<?> type = BlockEntityStates.typeOf(state);
                            // States whose type BlockEntityStates cannot resolve are dropped. The
                            // NBT passed along may be null.
                            if (type != null) {
                                spots.blockEntities().add(new BlockEntitySpot(wx, wy, wz, tag, state, type, be));
                            }
                        }
                        // The packed position and its global id are appended at the same list
                        // index.
                        if (paletteShapes[p] >= 0) {
                            spots.collisionPositions().add(BlockPos.asLong(wx, wy, wz));
                            spots.collisionShapes().add(paletteShapes[p]);
                        }
                    }
                    // Only non-air cells are written; the rest keep the fresh container's value.
                    if (!state.isAir()) {
                        states.getAndSetUnchecked(x, y, z, state);
                    }
                }
            }
        }
        return states;
    }

    /**
     * Maps a section's 4x4x4 biome cells to a container; a uniform section gets a single-value one.
     */
    private static PalettedContainer<Holder<Biome>> fillBiomes(
            final int[] cells,
            final PalettedContainerFactory factory,
            final IntFunction<Holder<Biome>> biomes
    ) {
        // Cells are ordered (qy << 4) | (qz << 2) | qx, the same order the loop below visits them.
        final int first = cells[0];
        var uniform = true;
        for (var cell : cells) {
            if (cell != first) {
                uniform = false;
                break;
            }
        }
        // A uniform section needs no packed data at all.
        if (uniform) {
            return new PalettedContainer<>(biomes.apply(first), factory.biomeStrategy());
        }
        final var container = factory.createForBiomes();
        Holder<Biome> lastHolder = null;
        var lastId = Integer.MIN_VALUE;
        for (var qy = 0; qy < 4; qy++) {
            for (var qz = 0; qz < 4; qz++) {
                for (var qx = 0; qx < 4; qx++) {
                    final int id = cells[(qy << 4) | (qz << 2) | qx];
                    // Neighbouring cells often share an id, so the holder is resolved only when
                    // the id changes. Integer.MIN_VALUE forces a lookup on the first cell.
                    if (id != lastId) {
                        lastId = id;
                        lastHolder = biomes.apply(id);
                    }
                    container.getAndSetUnchecked(qx, qy, qz, lastHolder);
                }
            }
        }
        return container;
    }

    /** Snow layers, snow blocks and powder snow. */
    public static boolean isSnow(final BlockState state) {
        return state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW);
    }

    /**
     * The client heightmap predicates, with hand-written fallbacks for when block tags are not bound.
     */
    @SuppressWarnings("unchecked")
    private static Predicate<BlockState>[] heightmapPredicates() {
        final var out = (Predicate<BlockState>[]) new Predicate[CLIENT_HEIGHTMAPS.length];
        final var bound = tagsBound();
        for (var t = 0; t < CLIENT_HEIGHTMAPS.length; t++) {
            final var type = CLIENT_HEIGHTMAPS[t];
            // WORLD_SURFACE always uses the type's own predicate. When tags are unbound, the other
            // two switch to fallbacks: MOTION_BLOCKING counts solid blocks or fluids, and
            // MOTION_BLOCKING_NO_LEAVES also excludes leaves from the solid case.
            out[t] = !bound && type != Heightmap.Types.WORLD_SURFACE
                    ? switch (type) {
                        case MOTION_BLOCKING -> state -> state.isSolid() || !state.getFluidState().isEmpty();
                        default -> state -> state.isSolid() && !(state.getBlock() instanceof LeavesBlock)
                                || !state.getFluidState().isEmpty();
                    }
                    : type.isOpaque();
        }
        return out;
    }

    /** Whether block tags are bound, so tag checks don't throw. */
    private static boolean tagsBound() {
        try {
            // Probes a tag check on stone; an IllegalStateException from it is read as tags not
            // being bound.
            Blocks.STONE.defaultBlockState().is(BlockTags.BLOCKS_MOTION_IN_HEIGHTMAP);
            return true;
        } catch (final IllegalStateException unbound) {
            return false;
        }
    }

    /**
     * Per column, scans the fresh sections from the top and stops each type at its first hit.
     */
    private static Map<Heightmap.Types, long[]> heightmaps(
            final LevelChunkSection[] sections,
            final DimensionInfo dimension
    ) {
        // Predicates, including the tag probe, are rebuilt on every call.
        final Predicate<BlockState>[] predicates = heightmapPredicates();
        final int height = dimension.javaHeight();
        // Enough bits for every height from 0 to javaHeight.
        final int bits = Mth.ceillog2(height + 1);
        final var out = new EnumMap<Heightmap.Types, long[]>(Heightmap.Types.class);
        final var storages = new SimpleBitStorage[CLIENT_HEIGHTMAPS.length];
        for (var t = 0; t < storages.length; t++) {
            // 256 entries, one per column at index x + z * 16. Entries never set stay 0.
            storages[t] = new SimpleBitStorage(bits, 256);
        }

        for (var z = 0; z < 16; z++) {
            for (var x = 0; x < 16; x++) {
                // remaining counts the heightmaps still unresolved for this column, so the scan
                // stops as soon as all three are found.
                var remaining = CLIENT_HEIGHTMAPS.length;
                final var done = new boolean[CLIENT_HEIGHTMAPS.length];
                for (var j = sections.length - 1; j >= 0 && remaining > 0; j--) {
                    final LevelChunkSection section = sections[j];
                    // Empty sections are skipped whole.
                    if (section.hasOnlyAir()) continue;
                    for (var y = 15; y >= 0 && remaining > 0; y--) {
                        final BlockState state = section.getBlockState(x, y, z);
                        // Air never counts for any heightmap here.
                        if (state.isAir()) continue;
                        for (var t = 0; t < CLIENT_HEIGHTMAPS.length; t++) {
                            if (done[t] || !predicates[t].test(state)) continue;
                            // Example: a first hit at y = 15 of section j = 4 stores 64 + 15 + 1 =
                            // 80, counted from the bottom of the Java range.
                            done[t] = true;
                            remaining--;
                            // Relative to the bottom of the world, +1 so height 0 means "no block in this column".
                            storages[t].set(x + z * 16, (j << 4) + y + 1);
                        }
                    }
                }
            }
        }

        for (var t = 0; t < CLIENT_HEIGHTMAPS.length; t++) {
            // getRaw hands over the packed longs as the packet's heightmap data.
            out.put(CLIENT_HEIGHTMAPS[t], storages[t].getRaw());
        }
        return out;
    }

    /**
     * The absolute block position of a spot.
     */
    public static BlockPos pos(final BlockEntitySpot spot) {
        return new BlockPos(spot.x(), spot.y(), spot.z());
    }
}
