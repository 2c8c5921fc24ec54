package dev.talrorix.translate.world.block;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.world.WorldLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.cloudburstmc.nbt.NbtList;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.BlockPropertyData;

/**
 * Enumerates Bedrock custom blocks and derives a Java stand-in state for the
 * collision of each of their states.
 */
public final class CustomBlocks {
    /** The full block in pixels: 0-16 per axis. */
    private static final float[] FULL_BOX = {0, 0, 0, 16, 16, 16};

    /**
     * Per custom block, before any of its states are built.
     */
    public static final int MAX_STATES_PER_BLOCK = 1 << 16;
    /** Across all custom blocks together. */
    public static final int MAX_STATES = 1 << 17;
    /** Permutation condition checks allowed while enumerating. */
    public static final long MAX_CONDITION_CHECKS = 2_000_000;
    /** Collision boxes read from one component; the rest are ignored. */
    public static final int MAX_COLLISION_BOXES = 64;

    /**
     * Static helpers only; never instantiated.
     */
    private CustomBlocks() {
    }

    /**
     * Namespaced names of the blocks whose properties carry
     * {@code vanilla_block_data}.
     */
    public static Set<String> registeredNames(List<BlockPropertyData> properties) {
        Set<String> names = new HashSet<>();
        for (var property : properties) {
            if (property.getProperties().containsKey("vanilla_block_data")) {
                names.add(StateStrings.namespaced(property.getName()));
            }
        }
        return names;
    }

    /**
     * Builds every state of every custom block in the given properties, with the
     * components, collision and stand-in state of each. Blocks the block data
     * already knows by name are skipped.
     */
    public static List<CustomState> enumerate(List<BlockPropertyData> properties, BlockData data) {
        var out = new ArrayList<CustomState>();
        // One-element array so every state of every block draws on the same 2,000,000 checks
        // during this call.
        var conditionChecks = new long[]{MAX_CONDITION_CHECKS};
        // The first registration of a name wins.
        var effective = new LinkedHashMap<String, NbtMap>();
        for (var property : properties) {
            var name = StateStrings.namespaced(property.getName());
            // Names the block data already has are left to it, even if they appear here too.
            if (data.indicesByName.containsKey(name)) continue;
            effective.putIfAbsent(name, property.getProperties());
        }
        for (var entry : effective.entrySet()) {
            var name = entry.getKey();
            var definition = entry.getValue();
            // registeredNames accepts any value under vanilla_block_data, while only a compound
            // leads to enumeration here.
            if (!(definition.get("vanilla_block_data") instanceof NbtMap)) continue;

            Map<String, List<Object>> propertyValues = new LinkedHashMap<>();
            for (var property : definition.getList("properties", NbtType.COMPOUND, List.<NbtMap>of())) {
                var propertyName = property.getString("name", null);
                var values = property.get("enum");
                if (propertyName != null && values instanceof NbtList<?> list) {
                    propertyValues.put(propertyName, new ArrayList<>(list));
                }
            }
            // Each enabled trait state adds the properties the trait defines for it.
            for (var trait : definition.getList("traits", NbtType.COMPOUND, List.<NbtMap>of())) {
                var traitName = StateStrings.namespaced(trait.getString("name", ""));
                var traitStates = data.traits.get(traitName);
                var enabled = trait.getCompound("enabled_states", NbtMap.EMPTY);
                if (traitStates == null) {
                    Talrorix.LOG.debug("Custom block {} uses unknown trait {}", name, traitName);
                    continue;
                }
                for (var state : enabled.entrySet()) {
                    if (!(state.getValue() instanceof Number n) || n.intValue() == 0) continue;
                    var traitProperties = traitStates.get(StateStrings.namespaced(state.getKey()));
                    if (traitProperties == null) continue;
                    // put replaces a declared property of the same name but keeps its first place
                    // in the map, which decides the order of combinations.
                    traitProperties.forEach((traitProperty, traitValues) -> propertyValues.put(
                            traitProperty, new ArrayList<>(traitValues)));
                }
            }

            // Counted before anything is materialised, so an oversized block is
            // skipped instead of built.
            long product = stateCount(propertyValues);
            // The per-block test runs first, so the sum is only formed when product is at most
            // 65536 and cannot overflow, even when stateCount has returned Long.MAX_VALUE.
            if (product > MAX_STATES_PER_BLOCK || out.size() + product > MAX_STATES) {
                DebugStats.inc("world.customBlocksSkipped");
                Talrorix.LOG.warn("Custom block {} declares {} states, over Talrorix's limit ({} per block, {} in all); it is left out",
                        name, product == Long.MAX_VALUE ? "too many" : Long.toString(product),
                        MAX_STATES_PER_BLOCK, MAX_STATES);
                continue;
            }
            var combinations = combinations(propertyValues);
            // Computed once per block.
            var order = BlockHashes.nameOrder(name);
            for (var states : combinations) {
                var components = components(definition, states, conditionChecks);
                var collision = collisionOf(components);
                BlockState standIn = standIn(components,
                        collision.named() && collision.boxes().isEmpty() ? FULL_BOX
                                : union(rotated(collision.boxes(), components)));
                out.add(new CustomState(name, states, BlockHashes.networkId(name, states), order,
                        standIn, components, collision));
            }
            DebugStats.inc("world.customBlocks");
            DebugStats.add("world.customBlockStates", combinations.size());
        }
        return out;
    }

    /**
     * Number of states a set of properties produces, without building any of them,
     * and held at {@link Long#MAX_VALUE} once it overflows.
     */
    static long stateCount(Map<String, List<Object>> properties) {
        long product = 1;
        for (var values : properties.values()) {
            // Empty value lists are skipped so they do not zero the count. Lists of 2, 4 and 0
            // values give 8 states.
            if (values.isEmpty()) continue;
            try {
                product = Math.multiplyExact(product, values.size());
            } catch (ArithmeticException overflow) {
                return Long.MAX_VALUE;
            }
        }
        return product;
    }

    /**
     * Cartesian product in property order, with the last property changing fastest. No properties
     * give one empty state, and empty value lists add nothing, as in stateCount.
     */
    private static List<NbtMap> combinations(Map<String, List<Object>> properties) {
        List<Map<String, Object>> partial = new ArrayList<>();
        partial.add(new LinkedHashMap<>());
        for (var property : properties.entrySet()) {
            if (property.getValue().isEmpty()) continue;
            // Fits in an int because enumerate has limited the product to 65536.
            List<Map<String, Object>> next = new ArrayList<>(partial.size() * property.getValue().size());
            for (var base : partial) {
                for (var value : property.getValue()) {
                    var copy = new LinkedHashMap<>(base);
                    copy.put(property.getKey(), value);
                    next.add(copy);
                }
            }
            partial = next;
        }
        var out = new ArrayList<NbtMap>(partial.size());
        for (var combination : partial) {
            var builder = NbtMap.builder();
            combination.forEach(builder::put);
            out.add(builder.build());
        }
        return out;
    }

    /** The base components with every permutation whose condition matches applied over the top. */
    static NbtMap components(NbtMap definition, NbtMap states) {
        // A fresh budget on each call, so no limit carries over between calls.
        return components(definition, states, new long[]{MAX_CONDITION_CHECKS});
    }

    /**
     * Each permutation check uses up one of {@code checks}; once none are left, the
     * remaining permutations are not applied.
     */
    static NbtMap components(NbtMap definition, NbtMap states, long[] checks) {
        Map<String, Object> merged = new HashMap<>(definition.getCompound("components", NbtMap.EMPTY));
        for (var permutation : definition.getList("permutations", NbtType.COMPOUND, List.<NbtMap>of())) {
            // The budget is tested before each check, so once it is spent, this and all later
            // states keep only the base components and the matching permutations read so far.
            if (checks[0] <= 0) {
                DebugStats.inc("world.permutationChecksExhausted");
                WorldLog.once("permutationBudget",
                        "Custom block permutations need more than {} condition checks; the rest do not apply",
                        MAX_CONDITION_CHECKS);
                break;
            }
            checks[0] -= 1;
            if (BlockStateCondition.matches(permutation.getString("condition", ""), states)) {
                // A later matching permutation replaces a whole component of the same key;
                // components are not merged field by field.
                merged.putAll(permutation.getCompound("components", NbtMap.EMPTY));
            }
        }
        return NbtMap.fromMap(merged);
    }

    /** {@link #standIn(CustomState, Function, ExactShapes)} with a fresh shape cache. */
    public static BlockState standIn(CustomState custom, Function<String, VoxelShape> shapes) {
        return standIn(custom, shapes, new ExactShapes());
    }

    /**
     * For a state whose named shape resolves, the stand-in is picked from the
     * bounds of its exact shape; otherwise it is the one chosen at enumeration.
     */
    public static BlockState standIn(CustomState custom, Function<String, VoxelShape> shapes, ExactShapes work) {
        if (custom.collision().named() && shapes.apply(custom.collision().shapeName()) != null) {
            var exact = exactShape(custom, shapes, true, work);
            if (exact == null) {
                return custom.java();
            }
            // An empty shape has no bounds, so it is handled before bounds is asked for.
            if (exact.isEmpty()) return standIn(custom.components(), null);
            var box = exact.bounds();
            return standIn(custom.components(), new float[]{
                (float) box.minX * 16, (float) box.minY * 16, (float) box.minZ * 16,
                (float) box.maxX * 16, (float) box.maxY * 16, (float) box.maxZ * 16});
        }
        return custom.java();
    }

    /**
     * A Java state whose collision comes close to the given box in pixels; a
     * {@code null} box means no collision.
     */
    static BlockState standIn(NbtMap components, float[] box) {
        int emission = lightEmission(components);
        Integer color = mapColor(components);
        boolean transparent = transparent(components);

        if (box == null) {
            // No collision: a light block if it glows, otherwise structure void.
            return emission > 0
                    ? Blocks.LIGHT.defaultBlockState().setValue(BlockStateProperties.LEVEL, Math.min(15, emission))
                    : Blocks.STRUCTURE_VOID.defaultBlockState();
        }

        float width = box[3] - box[0];
        float height = box[4] - box[1];
        float depth = box[5] - box[2];
        // Half a pixel of slack on every threshold, so 15.6 counts as 16 and 8.4 as 8.
        boolean fullFootprint = width >= 15.5f && depth >= 15.5f;

        // Full blocks: by light emission, otherwise by map color and transparency.
        if (fullFootprint && height >= 15.5f && box[1] <= 0.5f) {
            if (emission > 0) {
                return emission >= 12 ? Blocks.GLOWSTONE.defaultBlockState()
                        : Blocks.CRYING_OBSIDIAN.defaultBlockState();
            }
            return closest(transparent ? GLASS_PALETTE : OPAQUE_PALETTE, color,
                    transparent ? Blocks.GLASS.defaultBlockState() : Blocks.STONE.defaultBlockState());
        }
        // Upper half of the block.
        if (fullFootprint && box[1] >= 7.5f && box[4] >= 15.5f) {
            return Blocks.SMOOTH_STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        }
        // Thin, tall shapes.
        if (!fullFootprint && width <= 8.5f && depth <= 8.5f && height >= 12f) {
            return named("lightning_rod", Blocks.IRON_BARS).defaultBlockState();
        }
        // The top edge is used, not the height, so a box from 10 to 14 is judged as 14 pixels.
        return byHeight(Math.round(box[4]), color);
    }

    private static BlockState byHeight(int pixels, Integer color) {
        // This also covers a top at or below 0.
        if (pixels <= 1) return carpet(color);
        if (pixels == 6 || pixels == 7) return Blocks.DAYLIGHT_DETECTOR.defaultBlockState();
        if (pixels == 8) return Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
        if (pixels == 9) return Blocks.STONECUTTER.defaultBlockState();
        if (pixels == 13) return Blocks.END_PORTAL_FRAME.defaultBlockState();
        if (pixels == 15) return Blocks.DIRT_PATH.defaultBlockState();
        if (pixels >= 16) return Blocks.STONE.defaultBlockState();

        // Other heights become snow layers, at least two.
        int layers = Math.max(2, Math.min(8, Math.round(pixels / 2f) + 1));
        return Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers);
    }

    /**
     * Declared before the static block, which runs after these initialisers and fills the lists.
     */
    private static final List<BlockState> OPAQUE_PALETTE = new ArrayList<>();
    private static final List<BlockState> GLASS_PALETTE = new ArrayList<>();
    private static final List<Block> CARPETS = new ArrayList<>();

    static {
        for (String color : List.of("white", "orange", "magenta", "light_blue", "yellow", "lime",
                "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black")) {
            add(OPAQUE_PALETTE, color + "_concrete");
            add(OPAQUE_PALETTE, color + "_terracotta");
            add(OPAQUE_PALETTE, color + "_wool");
            add(GLASS_PALETTE, color + "_stained_glass");
            var carpet = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(color + "_carpet"));
            // The registry gives air for an unknown name, so missing blocks are left out of the
            // list.
            if (carpet != Blocks.AIR) CARPETS.add(carpet);
        }
        for (String name : List.of("stone", "granite", "diorite", "andesite", "deepslate", "cobblestone", "dirt",
                "sand", "red_sand", "gravel", "oak_planks", "spruce_planks", "birch_planks", "jungle_planks",
                "acacia_planks", "dark_oak_planks", "terracotta", "bricks", "netherrack", "end_stone",
                "quartz_block", "prismarine", "snow_block", "iron_block", "gold_block", "emerald_block",
                "diamond_block", "lapis_block", "copper_block", "blackstone", "mud_bricks", "packed_ice", "clay")) {
            add(OPAQUE_PALETTE, name);
        }
        add(GLASS_PALETTE, "glass");
        add(GLASS_PALETTE, "ice");
    }

    /** The palette block whose map color best matches, by a weighted RGB distance. */
    private static BlockState closest(List<BlockState> candidates, Integer color, BlockState fallback) {
        // With a color and a non-empty list the result is always a candidate, never the fallback.
        if (color == null || candidates.isEmpty()) return fallback;
        BlockState best = fallback;
        long bestDistance = Long.MAX_VALUE;
        for (var candidate : candidates) {
            int rgb = candidate.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
            int dr = ((rgb >> 16) & 0xFF) - ((color >> 16) & 0xFF);
            int dg = ((rgb >> 8) & 0xFF) - ((color >> 8) & 0xFF);
            int db = (rgb & 0xFF) - (color & 0xFF);
            // Green is weighted most and blue least. 0x800000 against 0xFF0000 differs by 127 in
            // red, a distance of 3 × 16129 = 48387.
            long distance = 3L * dr * dr + 4L * dg * dg + 2L * db * db;
            // Strict comparison keeps the earlier candidate on a tie, so palette order settles
            // ties.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static BlockState carpet(Integer color) {
        if (color == null || CARPETS.isEmpty()) return named("white_carpet", Blocks.STONE).defaultBlockState();
        List<BlockState> options = new ArrayList<>();
        for (var carpet : CARPETS) options.add(carpet.defaultBlockState());
        return closest(options, color, named("white_carpet", Blocks.STONE).defaultBlockState());
    }

    private static int lightEmission(NbtMap components) {
        if (components.get("minecraft:light_emission") instanceof NbtMap emission) {
            // A value under emission is preferred to one under value.
            Object value = emission.containsKey("emission") ? emission.get("emission") : emission.get("value");
            if (value instanceof Number n) return n.intValue();
        }
        return 0;
    }

    /**
     * The union of a component's collision boxes in pixels, the full box for a
     * named shape without boxes, or {@code null} when there are no boxes.
     */
    static float[] collision(NbtMap components) {
        var collision = collisionOf(components);
        // Cloned so a caller that changes the array cannot change FULL_BOX.
        if (collision.named() && collision.boxes().isEmpty()) return FULL_BOX.clone();
        return union(collision.boxes());
    }

    /** The union box of the given boxes, or {@code null} for none. */
    static float[] union(List<float[]> boxes) {
        float[] union = null;
        for (float[] b : boxes) {
            if (union == null) {
                // The first box is copied, so the input arrays are never written.
                union = b.clone();
                continue;
            }
            // Boxes [0,0,0,8,8,8] and [4,4,4,16,2,16] give [0,0,0,16,8,16].
            for (int i = 0; i < 3; i++) {
                union[i] = Math.min(union[i], b[i]);
                union[i + 3] = Math.max(union[i + 3], b[i + 3]);
            }
        }
        return union;
    }

    /**
     * The collision component read as a list of boxes in pixels, plus a
     * {@link Collision#shapeName name} when the component names a shape.
     */
    public static Collision collisionOf(NbtMap components) {
        // Absent means the default box, which is the whole block.
        var component = components.get("minecraft:collision_box");
        if (component == null) return Collision.FULL;
        // A string names a shape.
        if (component instanceof String name) {
            // A blank name means the full block, not an unnamed shape.
            return name.isBlank() ? Collision.FULL : new Collision(List.of(), name);
        }
        // Numbers and booleans switch the full box on or off.
        if (component instanceof Number n) return n.intValue() != 0 ? Collision.FULL : Collision.NONE;
        if (component instanceof Boolean b) return b ? Collision.FULL : Collision.NONE;
        if (!(component instanceof NbtMap map)) return Collision.FULL;
        var enabled = map.get("enabled");
        if (enabled instanceof Number n2 && n2.intValue() == 0) return Collision.NONE;
        if (enabled instanceof Boolean f2 && !f2) return Collision.NONE;
        String shape = shapeName(map);

        // The plural form: a list of boxes.
        Object boxes = map.get("boxes");
        if (boxes instanceof NbtList<?> list) {
            var out = new ArrayList<float[]>();
            for (Object element : list) {
                // Only kept boxes count toward the cap, and the message appears only when a 65th
                // element follows 64 kept boxes.
                if (out.size() == MAX_COLLISION_BOXES) {
                    WorldLog.once("collisionBoxes",
                            "A custom block lists more than {} collision boxes; the rest are ignored", MAX_COLLISION_BOXES);
                    break;
                }
                if (!(element instanceof NbtMap box)) continue;
                float[] corners = {box.getFloat("minX"), box.getFloat("minY"), box.getFloat("minZ"),
                        box.getFloat("maxX"), box.getFloat("maxY"), box.getFloat("maxZ")};
                // Empty boxes are dropped.
                if (corners[3] - corners[0] <= 0 || corners[4] - corners[1] <= 0 || corners[5] - corners[2] <= 0) continue;
                out.add(corners);
            }
            // No boxes and no shape name: no collision.
            if (out.isEmpty() && shape == null) return Collision.NONE;
            return new Collision(List.copyOf(out), shape);
        }

        // The singular form is origin + size about the 8,8 block center.
        float[] origin = floats(map.get("origin"));
        float[] size = floats(map.get("size"));
        // Without a usable origin and size the component counts as the full block.
        if (origin == null || size == null) return shape != null ? new Collision(List.of(), shape) : Collision.FULL;
        if (size[0] <= 0 || size[1] <= 0 || size[2] <= 0) {
            // An empty size leaves only the shape name, if there is one.
            return shape != null ? new Collision(List.of(), shape) : Collision.NONE;
        }
        // Only X and Z are measured from the block center; Y starts at the bottom. Origin
        // [-8,0,-8] with size [16,16,16] gives [0,0,0,16,16,16].
        float minX = 8 + origin[0], minZ = 8 + origin[2];
        return new Collision(List.of(new float[]{
                minX, origin[1], minZ,
                minX + size[0], origin[1] + size[1], minZ + size[2]}), shape);
    }

    /**
     * The string value whose key mentions "shape", otherwise the first non-blank
     * string value, or {@code null} if there is none.
     */
    private static String shapeName(NbtMap map) {
        String any = null;
        for (var entry : map.entrySet()) {
            if (!(entry.getValue() instanceof String value) || value.isBlank()) continue;
            // A value under a key containing shape wins even when another string was seen first.
            if (entry.getKey().toLowerCase(Locale.ROOT).contains("shape")) return value;
            if (any == null) any = value;
        }
        return any;
    }

    /** Collision boxes in pixels and an optional named shape. */
    public record Collision(List<float[]> boxes, String shapeName) {
        static final Collision NONE = new Collision(List.of(), null);
        /**
         * This list holds the FULL_BOX array itself, so code reading these boxes must copy before
         * changing them.
         */
        static final Collision FULL = new Collision(List.of(FULL_BOX), null);

        public boolean named() {
            return shapeName != null;
        }
    }

    /** Work budget for building exact shapes through {@link VoxelGrids}. */
    public static final long EXACT_SHAPE_BUDGET = 1 << 25;
    private static final int MAX_CACHED_SHAPES = 4096;

    /**
     * The exact collision shape of a custom state, or {@code null} when it names a
     * shape that cannot be resolved and has no boxes of its own.
     */
    public static VoxelShape exactShape(CustomState custom, Function<String, VoxelShape> shapes) {
        return exactShape(custom, shapes, true);
    }

    /**
     * With {@code shapesKnown} false, a named shape that does not resolve is not
     * reported as unknown.
     */
    public static VoxelShape exactShape(CustomState custom, Function<String, VoxelShape> shapes, boolean shapesKnown) {
        return exactShape(custom, shapes, shapesKnown, new ExactShapes());
    }

    /** Shape cache and work budget shared across {@code exactShape} calls. */
    public static final class ExactShapes {
        private final Map<String, VoxelShape> shapes = new HashMap<>();
        private final long[] budget = {EXACT_SHAPE_BUDGET};
    }

    public static VoxelShape exactShape(CustomState custom, Function<String, VoxelShape> shapes, boolean shapesKnown, ExactShapes work) {
        var collision = custom.collision();
        VoxelShape named = collision.named() ? shapes.apply(collision.shapeName()) : null;
        if (collision.named() && named == null) {
            if (collision.boxes().isEmpty()) {
                // With shapesKnown false the unknown name is neither counted nor logged.
                if (!shapesKnown) return null;
                DebugStats.inc("world.unknownVoxelShapes");
                WorldLog.once("voxelShape:" + collision.shapeName(),
                        "Custom block {} names voxel shape {}, which the server's VoxelShapes table lacks",
                        custom.name(), collision.shapeName());
                return null;
            }
            // Named-but-missing with explicit boxes: fall through to VoxelGrids below.
        }
        // The turns have to match the ones rotated applies, since they are part of the cache key
        // for the turned boxes.
        int[] turns = turns(custom.components());
        // An unturned named shape is used as it is.
        if (named != null && turns[0] == 0 && turns[1] == 0 && turns[2] == 0) return named;
        // Cache key: the turns plus the shape name or the boxes.
        var key = new StringBuilder();
        key.append(turns[0]).append(',').append(turns[1]).append(',').append(turns[2]).append('|');
        // Names that differ only in case share one cache entry.
        if (named != null) key.append("shape:").append(collision.shapeName().toLowerCase(Locale.ROOT));
        else for (var b : collision.boxes()) key.append(Arrays.toString(b));
        String cacheKey = key.toString();
        VoxelShape cached = work.shapes.get(cacheKey);
        if (cached != null) return cached;
        // A named shape is turned through its boxes, in pixels.
        List<float[]> boxes;
        if (named != null) {
            boxes = new ArrayList<>();
            for (var part : named.toAabbs()) {
                boxes.add(new float[]{(float) part.minX * 16, (float) part.minY * 16, (float) part.minZ * 16,
                        (float) part.maxX * 16, (float) part.maxY * 16, (float) part.maxZ * 16});
            }
        } else {
            boxes = collision.boxes();
        }
        var blockBoxes = new ArrayList<double[]>();
        for (var box : rotated(boxes, custom.components())) {
            blockBoxes.add(new double[]{box[0] / 16, box[1] / 16, box[2] / 16, box[3] / 16, box[4] / 16, box[5] / 16});
        }
        // The budget in work is shared by every call with the same ExactShapes, so one complex
        // block can leave later blocks with their bounding box.
        VoxelShape out = VoxelGrids.union(blockBoxes, work.budget);
        if (out == null) {
            // Over the budget: the bounding box stands in.
            DebugStats.inc("world.customShapesBounded");
            WorldLog.once("exactShapeBudget",
                    "Custom block collision too complex to build exactly; {} collides as its bounding box",
                    custom.name());
            var bounds = union(rotated(boxes, custom.components()));
            // With no boxes at all the bounds are null, so the shape is empty rather than a box.
            out = bounds == null ? Shapes.empty() : Shapes.create(
                    bounds[0] / 16, bounds[1] / 16, bounds[2] / 16, bounds[3] / 16, bounds[4] / 16, bounds[5] / 16);
        }
        // Bounded so the cache cannot grow without limit.
        if (work.shapes.size() < MAX_CACHED_SHAPES) work.shapes.put(cacheKey, out);
        return out;
    }

    /** The {@code transformation}'s quarter turns about X, Y and Z, each 0-3. */
    private static int[] turns(NbtMap components) {
        if (components.get("minecraft:transformation") instanceof NbtMap transform) {
            return new int[]{
                    Math.floorMod(quarterTurns(transform.get("RX")), 4),
                    Math.floorMod(quarterTurns(transform.get("RY")), 4),
                    Math.floorMod(quarterTurns(transform.get("RZ")), 4)};
        }
        return new int[3];
    }

    /** Whether the stand-in's collision shape equals the exact shape. */
    public static boolean matches(BlockState standIn, VoxelShape exact) {
        // The collision is taken at the origin with no neighbours, so shapes that depend on
        // neighbours may compare differently in a world.
        var java = standIn.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        return Shapes.equal(java, exact);
    }

    /**
     * The collision boxes with the block's {@code transformation} applied as
     * quarter turns about block center; without the component they are returned
     * unchanged.
     */
    static List<float[]> rotated(List<float[]> boxes, NbtMap components) {
        if (!(components.get("minecraft:transformation") instanceof NbtMap transform) || boxes.isEmpty()) {
            // The same list comes back here, not a copy, so callers must not modify the result.
            return boxes;
        }
        int rx = Math.floorMod(quarterTurns(transform.get("RX")), 4);
        int ry = Math.floorMod(quarterTurns(transform.get("RY")), 4);
        int rz = Math.floorMod(quarterTurns(transform.get("RZ")), 4);
        if (rx == 0 && ry == 0 && rz == 0) return boxes;

        var out = new ArrayList<float[]>(boxes.size());
        for (var box : boxes) {
            // Each box is copied, so the caller's arrays, including the shared FULL_BOX, are never
            // changed.
            var copy = box.clone();
            // RX about X, then RY about Y, then RZ about Z.
            for (int i = 0; i < rx; i++) copy = turn(copy, 1, 2);
            for (int i = 0; i < ry; i++) copy = turn(copy, 2, 0);
            for (int i = 0; i < rz; i++) copy = turn(copy, 0, 1);
            out.add(copy);
        }
        return out;
    }

    /** A number of quarter turns, or 0 when the value is not a number. */
    private static int quarterTurns(Object value) {
        // The value is taken as a count of quarter turns; floorMod then maps -1 to 3 and 5 to 1.
        return value instanceof Number n ? n.intValue() : 0;
    }

    /** One quarter turn about an axis through block center, in pixels. */
    private static float[] turn(float[] box, int a, int b) {
        float[] out = box.clone();
        // Corners, not extents.
        float minA = box[a] - 8, maxA = box[a + 3] - 8;
        float minB = box[b] - 8, maxB = box[b + 3] - 8;
        // Each new minimum comes from the old maximum of the other axis, because a turn makes that
        // coordinate negative; swapping only extents would leave boxes inverted.
        out[a] = 8 - maxB;
        out[a + 3] = 8 - minB;
        out[b] = 8 + minA;
        out[b + 3] = 8 + maxA;
        return out;
    }

    private static float[] floats(Object value) {
        // Only the first three numbers are read; a shorter list or a non-number gives null.
        if (!(value instanceof NbtList<?> list) || list.size() < 3) return null;
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            if (!(list.get(i) instanceof Number n)) return null;
            out[i] = n.floatValue();
        }
        return out;
    }

    /** An opaque RGB color for matching a block to a palette, or {@code null} for none. */
    private static Integer mapColor(NbtMap components) {
        if (!(components.get("minecraft:map_color") instanceof NbtMap map)) return null;
        // A value under value is preferred to one under color.
        Object value = map.containsKey("value") ? map.get("value") : map.get("color");
        // The alpha or any other high bits are masked off, so 0xFFFF8800 becomes 0xFF8800.
        if (value instanceof Number n) return n.intValue() & 0xFFFFFF;
        if (value instanceof String s) {
            // The leading # is optional. Text that is not hex, or is longer than a long, gives
            // null.
            String hex = s.startsWith("#") ? s.substring(1) : s;
            try {
                return (int) (Long.parseLong(hex, 16) & 0xFFFFFF);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Whether the block renders see-through: its materials use a blend, alpha test
     * or double-sided render method.
     */
    private static boolean transparent(NbtMap components) {
        if (!(components.get("minecraft:material_instances") instanceof NbtMap instances)) return false;
        // Materials may sit under a materials compound or directly in the component; only the *
        // entry is read.
        NbtMap materials = instances.getCompound("materials", instances);
        if (!(materials.get("*") instanceof NbtMap any)) return false;
        String method = any.getString("render_method", "opaque").toLowerCase(Locale.ROOT);
        return method.equals("blend") || method.startsWith("alpha_test") || method.equals("double_sided");
    }

    private static Block named(String name, Block fallback) {
        var block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name));
        return block == Blocks.AIR ? fallback : block;
    }

    private static void add(List<BlockState> palette, String name) {
        var block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name));
        if (block != Blocks.AIR) palette.add(block.defaultBlockState());
    }

    /** One declared state of a custom block. */
    public record CustomState(String name, NbtMap states, int networkId, long nameOrder, BlockState java,
                              NbtMap components, Collision collision) {
    }
}
