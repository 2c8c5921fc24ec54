/*
 * Builds lookup tables that turn Bedrock particle identifiers into Java particle specs: emitter
 * name strings in one table, ParticleType enum constants in the other. load reads two JSON tables
 * and runs each row through parse into a ParticleSpec. It records rows that are JSON null or fail
 * to parse as unmapped, then lays fixed entries over both tables. get and loadNow lock on the same
 * class monitor and publish through a volatile field, so only one successful load is kept. Callers
 * pair a lookup with its unmapped check to tell a known gap from an unknown id. Specs with null
 * options must get options before sending.
 */
package dev.talrorix.translate.sound;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.talrorix.Talrorix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.GeyserBaseParticleOptions;
import net.minecraft.core.particles.GeyserParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.core.particles.SculkChargeParticleOptions;
import net.minecraft.core.particles.ShriekParticleOption;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.particles.SpellParticleOption;
import net.minecraft.core.particles.TrailParticleOption;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.protocol.bedrock.data.ParticleType;

/**
 * The particle mapping tables, parsed once.
 */
public final class ParticleData {

    /** Named emitters that take their block from the position rather than from the table. */
    static final Set<String> BLOCK_AT_POSITION = Set.of(
            "minecraft:block_destruct", "minecraft:block_slide",
            "minecraft:breeze_ground_particle", "minecraft:breaking_item_terrain");

    /**
     * Written only under the class lock, by get or loadNow. Volatile lets get's unlocked first
     * read see a fully built instance.
     */
    private static volatile ParticleData instance;

    /**
     * Bedrock emitter name to spec. Filled from particle_mappings.json and then overridden by
     * namedExtras.
     */
    private final Map<String, ParticleSpec> named;
    /**
     * Names whose row was JSON null or could not be parsed. A name missing from both this and the
     * named map is unknown to the tables.
     */
    private final Set<String> unmappedNamed;
    /**
     * Keyed by the Bedrock enum. Rows whose key does not convert to a constant are skipped
     * entirely, not marked unmapped.
     */
    private final Map<ParticleType, ParticleSpec> legacy;
    /**
     * Never shares a key with the legacy map, because load removes every mapped type from it.
     */
    private final Set<ParticleType> unmappedLegacy;
    /**
     * Read as plain strings, in file order, from bedrock_particles.json.
     */
    private final List<String> vanillaNames;

    private ParticleData(Map<String, ParticleSpec> named, Set<String> unmappedNamed,
                        Map<ParticleType, ParticleSpec> legacy, Set<ParticleType> unmappedLegacy,
                        List<String> vanillaNames) {
        this.named = named;
        this.unmappedNamed = unmappedNamed;
        this.legacy = legacy;
        this.unmappedLegacy = unmappedLegacy;
        this.vanillaNames = vanillaNames;
    }

    /**
     * Double-checked locking: the common path reads the volatile field once, without locking.
     */
    public static ParticleData get() {
        ParticleData data = instance;
        // The second read inside the lock stops two threads that both saw null from both loading.
        if (data == null) {
            synchronized (ParticleData.class) {
                data = instance;
                if (data == null) {
                    try {
                        // If load throws, instance stays null, so a later call tries again rather
                        // than caching the failure.
                        instance = data = load();
                    } catch (IOException e) {
                        throw new IllegalStateException("Talrorix particle data failed to load", e);
                    }
                }
            }
        }
        return data;
    }

    /** Loads the tables now unless they are already loaded. Idempotent and thread-safe. */
    static synchronized void loadNow() throws IOException {
        // The static synchronized method holds the same lock as get's synchronized block, so the
        // two never build the tables at the same time. Unlike get, it lets the IOException reach
        // the caller.
        if (instance == null) instance = load();
    }

    private static ParticleData load() throws IOException {
        Map<String, ParticleSpec> named = new HashMap<>();
        Set<String> unmappedNamed = new HashSet<>();
        // Each entry maps a Bedrock name to either a bare Java id or an object with the particle
        // and its arguments.
        for (Map.Entry<String, JsonElement> e : SoundData.read("sound/particle_mappings.json").entrySet()) {
            // A JSON null row and a row that parse rejects end up the same way, in the unmapped
            // set.
            ParticleSpec spec = e.getValue().isJsonNull() ? null : parse(e.getKey(), e.getValue());
            if (spec == null) unmappedNamed.add(e.getKey());
            else named.put(e.getKey(), spec);
        }
        // Must run after the table loop so its entries replace table rows and take them out of the
        // unmapped set.
        namedExtras(named, unmappedNamed);

        // EnumMap keeps keys in the order of the enum's constants.
        Map<ParticleType, ParticleSpec> legacy = new EnumMap<>(ParticleType.class);
        Set<ParticleType> unmappedLegacy = new HashSet<>();
        for (Map.Entry<String, JsonElement> e : SoundData.read("sound/level_event_particle_mappings.json").entrySet()) {
            ParticleType type = legacyType(e.getKey());
            // An unconvertible name is already logged by legacyType and is dropped without an
            // unmapped mark.
            if (type == null) continue;
            ParticleSpec spec = e.getValue().isJsonNull() ? null : parse(e.getKey(), e.getValue());
            if (spec == null) unmappedLegacy.add(type);
            else legacy.put(type, spec);
        }
        // Fixed mappings that take precedence over the table.
        legacy.put(ParticleType.ORANGE_POPLAR_LEAVES, ParticleSpec.single(ParticleTypes.ORANGE_POPLAR_LEAVES));
        legacy.put(ParticleType.RED_POPLAR_LEAVES, ParticleSpec.single(ParticleTypes.RED_POPLAR_LEAVES));
        legacy.put(ParticleType.YELLOW_POPLAR_LEAVES, ParticleSpec.single(ParticleTypes.YELLOW_POPLAR_LEAVES));
        legacy.put(ParticleType.ICE_BALL_BREAK, ParticleSpec.single(ParticleTypes.ITEM_SNOWBALL));
        legacy.put(ParticleType.SNEEZE, ParticleSpec.single(ParticleTypes.SNEEZE));
        legacy.put(ParticleType.TOWN_AURA, ParticleSpec.single(ParticleTypes.MYCELIUM));
        // The fixed entries may cover types the table left null or unparseable. Without this, such
        // a type would be both mapped and unmapped.
        unmappedLegacy.removeAll(legacy.keySet());

        // Unlike the two tables, this file is read as a JSON array of strings.
        JsonArray names = SoundData.readJson("sound/bedrock_particles.json").getAsJsonArray();
        List<String> vanillaNames = new ArrayList<>(names.size());
        for (JsonElement name : names) vanillaNames.add(name.getAsString());

        Talrorix.LOG.debug("Particle data: {} named, {} legacy", named.size(), legacy.size());
        // Map.copyOf and Set.copyOf give unmodifiable copies. The EnumMap is wrapped instead,
        // which keeps its enum ordering and is safe because no other reference to it remains.
        return new ParticleData(Map.copyOf(named), Set.copyOf(unmappedNamed),
                Collections.unmodifiableMap(legacy), Set.copyOf(unmappedLegacy), List.copyOf(vanillaNames));
    }

    /**
     * Named particles added to the table or overriding its rows.
     */
    private static void namedExtras(Map<String, ParticleSpec> named, Set<String> unmapped) {
        // Each put replaces any table row and clears the name from the unmapped set.
        put(named, unmapped, "minecraft:orange_poplar_leaves_particle",
                ParticleSpec.single(ParticleTypes.ORANGE_POPLAR_LEAVES));
        put(named, unmapped, "minecraft:red_poplar_leaves_particle",
                ParticleSpec.single(ParticleTypes.RED_POPLAR_LEAVES));
        put(named, unmapped, "minecraft:yellow_poplar_leaves_particle",
                ParticleSpec.single(ParticleTypes.YELLOW_POPLAR_LEAVES));
        // The color -1 equals 0xFFFFFFFF, the same full ARGB value that defaults uses for this
        // type.
        put(named, unmapped, "minecraft:cauldron_spell_emitter", ParticleSpec.of(
                ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, -1), 0.1f, 0.1f, 0.1f, 0.5f, 8));
        put(named, unmapped, "minecraft:mobspell_lingering", ParticleSpec.of(
                ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, -1), 0.2f, 0.2f, 0.2f, 0.0f, 2));
        put(named, unmapped, "minecraft:fish_hook_particle", ParticleSpec.single(ParticleTypes.FISHING));
        put(named, unmapped, "minecraft:fish_pos_particle", ParticleSpec.of(
                ParticleTypes.FISHING, 0.05f, 0.0f, 0.05f, 0.0f, 2));

        // Block particles without a state; the options are supplied later.
        put(named, unmapped, "minecraft:block_destruct", new ParticleSpec(
                ParticleTypes.BLOCK, null, 0.25f, 0.25f, 0.25f, 0.1f, 16));
        // These four block entries are the names listed in BLOCK_AT_POSITION. Their null options
        // make needsData true until a block state is supplied.
        put(named, unmapped, "minecraft:block_slide", new ParticleSpec(
                ParticleTypes.BLOCK, null, 0.3f, 0.0f, 0.3f, 0.0f, 2));
        put(named, unmapped, "minecraft:breeze_ground_particle", new ParticleSpec(
                ParticleTypes.BLOCK, null, 0.3f, 0.0f, 0.3f, 0.05f, 6));
        put(named, unmapped, "minecraft:breaking_item_terrain", new ParticleSpec(
                ParticleTypes.BLOCK, null, 0.1f, 0.1f, 0.1f, 0.05f, 4));
        // The trail entry also has null options but is not in BLOCK_AT_POSITION, so its options
        // come from somewhere other than the block at the position.
        put(named, unmapped, "minecraft:creaking_heart_trail", new ParticleSpec(
                ParticleTypes.TRAIL, null, 0, 0, 0, 0, 0));
    }

    private static void put(Map<String, ParticleSpec> named, Set<String> unmapped, String id, ParticleSpec spec) {
        // The removal keeps a name from counting as both mapped and unmapped.
        named.put(id, spec);
        unmapped.remove(id);
    }

    private static ParticleType legacyType(String viaName) {
        // Inserts an underscore before each capital except the first, then upper-cases. For
        // example, TrackingEmitter becomes TRACKING_EMITTER, which the switch then turns into
        // TRACKER_EMITTER. Digits get no underscore.
        String snake = viaName.replaceAll("(?<!^)(?=[A-Z])", "_").toUpperCase(Locale.ROOT);
        // The converted names differ from the Bedrock enum constants in these two places.
        snake = switch (snake) {
            case "TRACKING_EMITTER" -> "TRACKER_EMITTER";
            case "WOLF_ARMOR_CRACK" -> "WOLF_ARMOR_BREAK";
            default -> snake;
        };
        // valueOf throws for names without a matching constant. The null returned here makes load
        // skip the row.
        try {
            return ParticleType.valueOf(snake);
        } catch (IllegalArgumentException e) {
            Talrorix.LOG.debug("Unknown Bedrock particle type {} in the level event particle table",
                    viaName);
            return null;
        }
    }

    /** A row is a bare Java particle id, or an object with the particle and its arguments. */
    static ParticleSpec parse(String bedrock, JsonElement value) {
        // A bare id gets the type's default options and zero offsets, speed and count. For a type
        // defaults does not list, the options are null, so the spec needs data later.
        if (value.isJsonPrimitive()) {
            net.minecraft.core.particles.ParticleType<?> type = javaType(value.getAsString());
            return type == null ? null : new ParticleSpec(type, defaults(type), 0, 0, 0, 0, 0);
        }
        JsonObject obj = value.getAsJsonObject();
        // Object rows must have a particle key. An unknown id gives null, which the caller records
        // as unmapped.
        net.minecraft.core.particles.ParticleType<?> type = javaType(obj.get("particle").getAsString());
        if (type == null) return null;

        // Arguments are kept only by position, taking the value field of each, because
        // withArguments reads them by index.
        List<JsonElement> args = new ArrayList<>();
        if (obj.has("arguments")) {
            for (JsonElement arg : obj.getAsJsonArray("arguments")) {
                args.add(arg.getAsJsonObject().get("value"));
            }
        }
        ParticleOptions options;
        try {
            // Too few arguments, wrong JSON kinds, or an unparseable block state all land here.
            // They make the row unmapped instead of stopping the load.
            options = args.isEmpty() ? defaults(type) : withArguments(type, args);
        } catch (RuntimeException | CommandSyntaxException e) {
            Talrorix.LOG.debug("Bad particle arguments for {}: {}", bedrock, e.toString());
            return null;
        }
        // Missing offset and speed keys become 0f, and a missing count becomes 0.
        return new ParticleSpec(type, options,
                floatOf(obj, "offset_x"), floatOf(obj, "offset_y"), floatOf(obj, "offset_z"),
                floatOf(obj, "speed"), obj.has("count") ? obj.get("count").getAsInt() : 0);
    }

    private static float floatOf(JsonObject obj, String key) {
        return obj.has(key) ? obj.get(key).getAsFloat() : 0f;
    }

    private static net.minecraft.core.particles.ParticleType<?> javaType(String id) {
        // tryParse gives null for a malformed id, and the registry lookup can give null for an
        // unregistered one. Both cases are logged the same way.
        Identifier key = Identifier.tryParse(id);
        net.minecraft.core.particles.ParticleType<?> type = key == null ? null
                : BuiltInRegistries.PARTICLE_TYPE.getValue(key);
        if (type == null) Talrorix.LOG.debug("Unknown Java particle {} in the particle tables", id);
        return type;
    }

    /** The options when the descriptor carries none. */
    @SuppressWarnings("unchecked")
    static ParticleOptions defaults(net.minecraft.core.particles.ParticleType<?> type) {
        // A simple particle type is its own options instance, so no extra object is built.
        if (type instanceof SimpleParticleType simple) return simple;
        if (type == ParticleTypes.DUST) return DustParticleOptions.REDSTONE;
        if (type == ParticleTypes.DUST_COLOR_TRANSITION) return DustColorTransitionOptions.SCULK_TO_REDSTONE;
        // 0xFFFFFFFF sets every ARGB channel to full for these color-carrying types.
        if (type == ParticleTypes.ENTITY_EFFECT || type == ParticleTypes.TINTED_LEAVES
                || type == ParticleTypes.FLASH) {
            return ColorParticleOption.create(
                    (net.minecraft.core.particles.ParticleType<ColorParticleOption>) type, 0xFFFFFFFF);
        }
        if (type == ParticleTypes.EFFECT || type == ParticleTypes.INSTANT_EFFECT) {
            return SpellParticleOption.create(
                    (net.minecraft.core.particles.ParticleType<SpellParticleOption>) type, 0xFFFFFFFF, 1.0f);
        }
        if (type == ParticleTypes.DRAGON_BREATH) return PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f);
        if (type == ParticleTypes.SHRIEK) return new ShriekParticleOption(0);
        if (type == ParticleTypes.SCULK_CHARGE) return new SculkChargeParticleOptions(0.0f);
        // Both geyser types share one options class, so the cast carries the caller's type
        // through.
        if (type == ParticleTypes.GEYSER || type == ParticleTypes.GEYSER_PLUME) {
            return new GeyserParticleOptions(
                    (net.minecraft.core.particles.ParticleType<GeyserParticleOptions>) type, 1);
        }
        if (type == ParticleTypes.GEYSER_BASE) return new GeyserBaseParticleOptions(ParticleTypes.GEYSER_BASE, 1, 1.5f);
        if (type == ParticleTypes.GEYSER_POOF) return new GeyserBaseParticleOptions(ParticleTypes.GEYSER_POOF, 1, 2.0f);
        // Null here covers block, item and trail types and anything unlisted. It is how a spec
        // comes to need options later.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static ParticleOptions withArguments(net.minecraft.core.particles.ParticleType<?> type,
            List<JsonElement> args) throws CommandSyntaxException {
        // The first argument is a block state string such as a block id with properties. Parsing
        // with false turns off NBT.
        if (isBlockType(type)) {
            BlockState state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
                    args.getFirst().getAsString(), false).blockState();
            return new BlockParticleOption(
                    (net.minecraft.core.particles.ParticleType<BlockParticleOption>) type, state);
        }
        if (type == ParticleTypes.ITEM) {
            // Identifier.parse throws on a malformed id. parse catches that as a RuntimeException.
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(args.getFirst().getAsString()));
            return new ItemParticleOption(ParticleTypes.ITEM, item);
        }
        if (type == ParticleTypes.DUST) {
            // The mask keeps the low 24 bits, dropping any alpha. For example, -16711936
            // (0xFF00FF00) becomes 0x00FF00. The second argument is the float scale.
            return new DustParticleOptions(args.get(0).getAsInt() & 0xFFFFFF, args.get(1).getAsFloat());
        }
        if (type == ParticleTypes.DUST_COLOR_TRANSITION) {
            // Takes three arguments: two colors, each masked to 24 bits, then the float scale.
            return new DustColorTransitionOptions(args.get(0).getAsInt() & 0xFFFFFF,
                    args.get(1).getAsInt() & 0xFFFFFF, args.get(2).getAsFloat());
        }
        if (type == ParticleTypes.ENTITY_EFFECT || type == ParticleTypes.TINTED_LEAVES
                || type == ParticleTypes.FLASH) {
            return ColorParticleOption.create(
                    (net.minecraft.core.particles.ParticleType<ColorParticleOption>) type,
                    args.getFirst().getAsInt());
        }
        if (type == ParticleTypes.DRAGON_BREATH) {
            return PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, args.getFirst().getAsFloat());
        }
        if (type == ParticleTypes.SHRIEK) {
            return new ShriekParticleOption(args.getFirst().getAsInt());
        }
        if (type == ParticleTypes.SCULK_CHARGE) {
            return new SculkChargeParticleOptions(args.getFirst().getAsFloat());
        }
        if (type == ParticleTypes.TRAIL) {
            // Takes five arguments: the x, y and z of a Vec3, a color masked to 24 bits, and an
            // int passed unchanged.
            return new TrailParticleOption(new Vec3(args.get(0).getAsDouble(), args.get(1).getAsDouble(),
                    args.get(2).getAsDouble()), args.get(3).getAsInt() & 0xFFFFFF, args.get(4).getAsInt());
        }
        // Types without a case above ignore their arguments and get the same options as a bare id,
        // possibly null.
        return defaults(type);
    }

    static boolean isBlockType(net.minecraft.core.particles.ParticleType<?> type) {
        // Every type that takes a block state. withArguments relies on this check to parse its
        // first argument as one.
        return type == ParticleTypes.BLOCK || type == ParticleTypes.BLOCK_MARKER
                || type == ParticleTypes.FALLING_DUST || type == ParticleTypes.DUST_PILLAR
                || type == ParticleTypes.BLOCK_CRUMBLE;
    }

    /**
     * Null means the name has no usable spec. namedUnmapped tells whether the table lists it.
     */
    public ParticleSpec named(String identifier) {
        return named.get(identifier);
    }

    /**
     * True only for names listed as null or unparseable and not overridden by namedExtras.
     */
    public boolean namedUnmapped(String identifier) {
        return unmappedNamed.contains(identifier);
    }

    /**
     * Null for any type with no spec, including types whose table name failed to convert.
     */
    public ParticleSpec legacy(ParticleType type) {
        return legacy.get(type);
    }

    public boolean legacyUnmapped(ParticleType type) {
        return unmappedLegacy.contains(type);
    }

    /**
     * The list comes from List.copyOf, so callers cannot modify it.
     */
    public List<String> vanillaNames() {
        return vanillaNames;
    }
}
