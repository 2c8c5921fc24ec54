/*
 * Translates items and their data between Java and Bedrock through static tables that are never
 * instantiated. Two JSON resources are read once, lazily, into four maps: Java item to Bedrock
 * target, Bedrock identifier to Java targets, tag to members, and identifier to tags. Each table
 * lookup calls ensureLoaded first, so the first query triggers the load. The enchantment, potion,
 * effect, instrument, explorer map and banner pattern tables are constants that need no loading.
 * Their converters work by list index or map key, each in both directions.
 */
package dev.talrorix.translate.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The bidirectional item vocabulary: Java item → Bedrock identifier from {@code items.json} with
 * an inverse index, the item tag table from {@code item_tags.json}, and plain-data tables for
 * enchantments, potions, effects, banner patterns, instruments and explorer maps.
 */
public final class ItemMappings {
    /** One Java item a Bedrock identifier maps to. {@code data} is -1 when no Bedrock data is given. */
    public record JavaTarget(Item item, int data, int firstState, int lastState, boolean block) {}

    /**
     * Where one Java item lands on Bedrock: the identifier, its data value, whether it is the
     * block-item form, and its block-state runtime-id range ({@code -1} when not given).
     */
    public record BedrockTarget(String identifier, int data, boolean block, int firstState, int lastState) {}

    // ========================================================================
    // Component tables
    // ========================================================================

    /** Bedrock enchantment id (list index) → Java path. */
    public static final List<String> ENCHANTMENTS = List.of(
            "protection", "fire_protection", "feather_falling", "blast_protection",
            "projectile_protection", "thorns", "respiration", "depth_strider",
            "aqua_affinity", "sharpness", "smite", "bane_of_arthropods",
            "knockback", "fire_aspect", "looting", "efficiency",
            "silk_touch", "unbreaking", "fortune", "power",
            "punch", "flame", "infinity", "luck_of_the_sea",
            "lure", "frost_walker", "mending", "binding_curse",
            "vanishing_curse", "impaling", "riptide", "loyalty",
            "channeling", "multishot", "piercing", "quick_charge",
            "soul_speed", "swift_sneak", "wind_burst", "density",
            "breach", "lunge");

    /**
     * Bedrock potion aux value (list index) → Java potion path. A {@code null} entry has no Java
     * counterpart.
     */
    public static final List<String> POTIONS = Collections.unmodifiableList(Arrays.asList(
            "water", "mundane", "mundane", "thick", "awkward",
            "night_vision", "long_night_vision", "invisibility", "long_invisibility",
            "leaping", "long_leaping", "strong_leaping",
            "fire_resistance", "long_fire_resistance", "swiftness", "long_swiftness", "strong_swiftness",
            "slowness", "long_slowness", "water_breathing", "long_water_breathing",
            "healing", "strong_healing", "harming", "strong_harming",
            "poison", "long_poison", "strong_poison",
            "regeneration", "long_regeneration", "strong_regeneration",
            "strength", "long_strength", "strong_strength", "weakness", "long_weakness", null,
            "turtle_master", "long_turtle_master", "strong_turtle_master",
            "slow_falling", "long_slow_falling", "strong_slowness",
            "wind_charged", "weaving", "oozing", "infested"));

    /** Bedrock's decay potion aux value, which has no Java potion. */
    public static final int POTION_DECAY = 36;

    /** Bedrock identifier of the lodestone compass, which Java represents as a compass. */
    public static final String LODESTONE_COMPASS = "minecraft:lodestone_compass";

    /** Prefix of Bedrock's per-level light block identifiers, which Java represents as one item. */
    public static final String LIGHT_BLOCK_PREFIX = "minecraft:light_block_";

    /** Bedrock filled-map aux value → Java explorer map item path. */
    public static final Map<Integer, String> EXPLORER_MAPS = Map.ofEntries(
            Map.entry(3, "ocean_monument_map"),
            Map.entry(4, "woodland_mansion_map"),
            Map.entry(5, "buried_treasure_map"),
            Map.entry(7, "snowy_village_map"),
            Map.entry(8, "taiga_village_map"),
            Map.entry(9, "plains_village_map"),
            Map.entry(10, "savanna_village_map"),
            Map.entry(11, "desert_village_map"),
            Map.entry(12, "jungle_pyramid_map"),
            Map.entry(13, "swamp_hut_map"),
            Map.entry(14, "buried_trial_chambers_map"),
            Map.entry(18, "abandoned_camp_map"),
            Map.entry(23, "buried_ancient_city_map"),
            Map.entry(24, "buried_mineshaft_map"),
            Map.entry(25, "desert_pyramid_map"),
            Map.entry(26, "warm_ocean_ruins_map"));

    /**
     * Yields null when the aux value is not a key, such as 6, or when the item registry lacks the
     * path. Aux 3 resolves to the path ocean_monument_map in the default namespace.
     */
    public static Item explorerMap(final int aux) {
        final String path = EXPLORER_MAPS.get(aux);
        return path == null ? null
                : BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(path)).orElse(null);
    }

    /**
     * Reverse lookup by a linear scan over the sixteen entries, comparing only the registry path
     * and not the namespace. An item outside the table, such as a plain filled map, gives 0, which
     * is not a key of the table.
     */
    public static int explorerAux(final Item item) {
        final String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        for (final Map.Entry<Integer, String> e : EXPLORER_MAPS.entrySet()) {
            if (e.getValue().equals(path)) return e.getKey();
        }
        return 0;
    }

    /** Bedrock effect id → Java path; Bedrock ids start at 1, so id N is at index N - 1. */
    public static final List<String> EFFECTS = List.of(
            "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
            "instant_damage", "jump_boost", "nausea", "regeneration", "resistance",
            "fire_resistance", "water_breathing", "invisibility", "blindness", "night_vision",
            "hunger", "weakness", "poison", "wither", "health_boost", "absorption",
            "saturation", "levitation", "poison", "conduit_power", "slow_falling",
            "bad_omen", "hero_of_the_village", "darkness", "trial_omen", "raid_omen",
            "wind_charged", "weaving", "oozing", "infested", "breath_of_the_nautilus");

    /** Goat horn instruments, indexed by Bedrock id. */
    public static final List<String> INSTRUMENTS = List.of(
            "ponder_goat_horn", "sing_goat_horn", "seek_goat_horn", "feel_goat_horn",
            "admire_goat_horn", "call_goat_horn", "yearn_goat_horn", "dream_goat_horn");

    /** Banner pattern Bedrock code → Java path. */
    public static final Map<String, String> BANNER_PATTERNS;
    static {
        // Each row holds a Bedrock code followed by its Java path. Both columns are distinct, so
        // the map can be searched in either direction.
        final String[][] patterns = {
            {"b", "base"}, {"bl", "square_bottom_left"}, {"br", "square_bottom_right"},
            {"tl", "square_top_left"}, {"tr", "square_top_right"}, {"bs", "stripe_bottom"},
            {"ts", "stripe_top"}, {"ls", "stripe_left"}, {"rs", "stripe_right"},
            {"cs", "stripe_center"}, {"ms", "stripe_middle"}, {"drs", "stripe_downright"},
            {"dls", "stripe_downleft"}, {"ss", "small_stripes"}, {"cr", "cross"},
            {"sc", "straight_cross"}, {"bt", "triangle_bottom"}, {"tt", "triangle_top"},
            {"bts", "triangles_bottom"}, {"tts", "triangles_top"}, {"ld", "diagonal_left"},
            {"rd", "diagonal_up_right"}, {"lud", "diagonal_up_left"}, {"rud", "diagonal_right"},
            {"mc", "circle"}, {"mr", "rhombus"}, {"vh", "half_vertical"},
            {"hh", "half_horizontal"}, {"vhr", "half_vertical_right"},
            {"hhb", "half_horizontal_bottom"}, {"bo", "border"}, {"cbo", "curly_border"},
            {"gra", "gradient"}, {"gru", "gradient_up"}, {"bri", "bricks"}, {"glb", "globe"},
            {"cre", "creeper"}, {"sku", "skull"}, {"flo", "flower"}, {"moj", "mojang"},
            {"pig", "piglin"}, {"flw", "flow"}, {"gus", "guster"}
        };
        // The map is filled from the rows and then wrapped read-only, so later callers cannot
        // change the pattern table.
        final Map<String, String> map = new HashMap<>();
        for (final String[] p : patterns) map.put(p[0], p[1]);
        BANNER_PATTERNS = Collections.unmodifiableMap(map);
    }

    // ========================================================================
    // Resources
    // ========================================================================

    private static volatile boolean loaded;
    /**
     * These four maps start empty and are swapped in whole by load, never filled in place. They
     * are plain fields, and readers see them filled because load writes the volatile flag after
     * them.
     */
    private static Map<Item, BedrockTarget> javaToBedrock = Map.of();
    private static Map<String, List<JavaTarget>> bedrockToJava = Map.of();
    private static Map<String, Set<String>> tagMembers = Map.of();
    private static Map<String, Set<String>> tagsOfItem = Map.of();

    private ItemMappings() {}

    /** Idempotent; loads the item and item tag tables. */
    public static synchronized void load() throws IOException {
        // The check runs under the class lock, so concurrent first callers load only once. A
        // caller that was waiting returns here after the first caller finishes.
        if (loaded) return;

        // Everything is built into locals. If reading or parsing throws, the published tables and
        // the flag stay unchanged and a later call tries again.
        final Map<Item, BedrockTarget> forward = new HashMap<>();
        final Map<String, List<JavaTarget>> inverse = new HashMap<>();
        try (Reader reader = reader("item/items.json")) {
            final JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (final Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Keys that do not parse as identifiers are skipped without error.
                final Identifier id = Identifier.tryParse(e.getKey());
                if (id == null) continue;
                final Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                // Skips keys with no registered item, and keys that resolve to air while naming
                // something other than minecraft:air, so an unknown name is never mapped as air.
                if (item == null || (item == Items.AIR && !e.getKey().equals("minecraft:air"))) continue;
                final JsonObject o = e.getValue().getAsJsonObject();
                final String bedrock = o.get("bedrock_identifier").getAsString();
                // A missing bedrock_data gives -1. The forward target clamps it to 0 while the
                // inverse target keeps -1, so an absent value reads as 0 going to Bedrock but
                // stays distinguishable coming back.
                final int data = o.has("bedrock_data") ? o.get("bedrock_data").getAsInt() : -1;
                final boolean block = o.has("is_block") && o.get("is_block").getAsBoolean();
                final int first = o.has("firstBlockRuntimeId") ? o.get("firstBlockRuntimeId").getAsInt() : -1;
                final int last = o.has("lastBlockRuntimeId") ? o.get("lastBlockRuntimeId").getAsInt() : -1;
                // Two keys that resolve to the same item, such as stone with and without its
                // namespace, leave only the later target here, while both are appended to the
                // inverse list.
                forward.put(item, new BedrockTarget(bedrock, Math.max(data, 0), block, first, last));
                // Several Java items may share one Bedrock identifier. Their list keeps the order
                // of the file.
                inverse.computeIfAbsent(bedrock, k -> new ArrayList<>())
                        .add(new JavaTarget(item, data, first, last, block));
            }
        }

        // Bedrock-only identifiers that map back to an existing Java item.
        inverse.computeIfAbsent(LODESTONE_COMPASS, k -> new ArrayList<>())
                .add(new JavaTarget(Items.COMPASS, -1, -1, -1, false));
        // Levels 0 through 15 inclusive give sixteen identifiers, from light_block_0 to
        // light_block_15. Each maps to the single Java light item and is appended after any
        // targets the file gave.
        for (int level = 0; level <= 15; level++) {
            inverse.computeIfAbsent(LIGHT_BLOCK_PREFIX + level, k -> new ArrayList<>())
                    .add(new JavaTarget(Items.LIGHT, -1, -1, -1, false));
        }

        // Each tag maps to its set of member identifiers, and each identifier maps to the set of
        // tags naming it.
        final Map<String, Set<String>> members = new HashMap<>();
        final Map<String, Set<String>> byItem = new HashMap<>();
        try (Reader reader = reader("item/item_tags.json")) {
            final JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (final Map.Entry<String, JsonElement> e : root.entrySet()) {
                final Set<String> set = new HashSet<>();
                for (final JsonElement m : e.getValue().getAsJsonArray()) {
                    set.add(m.getAsString());
                    // An identifier listed under several tags gathers every tag name. A repeat
                    // within one tag's array collapses in both sets.
                    byItem.computeIfAbsent(m.getAsString(), k -> new HashSet<>()).add(e.getKey());
                }
                members.put(e.getKey(), set);
            }
        }

        javaToBedrock = forward;
        bedrockToJava = inverse;
        tagMembers = members;
        tagsOfItem = byItem;
        // Publish last: any reader that observes the flag sees all the tables.
        loaded = true;
        // The Bedrock count covers the extra lodestone compass and light block identifiers,
        // because they are added as keys before this point.
        Talrorix.LOG.debug("Item mappings: {} Java items, {} Bedrock identifiers, {} tags",
                forward.size(), inverse.size(), members.size());
    }

    /**
     * Decodes as UTF-8 regardless of the platform default. Callers close the reader in
     * try-with-resources, which also closes the underlying stream.
     */
    private static Reader reader(final String path) throws IOException {
        return new InputStreamReader(DataLoader.resource(path), StandardCharsets.UTF_8);
    }

    /**
     * The fast path is a lock-free volatile read. Only before the first successful load does it
     * enter the synchronized load.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        try {
            load();
        } catch (IOException e) {
            // The I/O failure is wrapped unchecked so lookups need not declare it. The flag stays
            // false, so the next lookup tries to load again.
            throw new IllegalStateException("Talrorix item mappings missing", e);
        }
    }

    /** Java items that map to the given Bedrock identifier. */
    public static List<JavaTarget> javaTargets(final String bedrockIdentifier) {
        ensureLoaded();
        // An unknown identifier gives an empty list rather than null. A shared identifier gives
        // one target per Java item.
        final List<JavaTarget> list = bedrockToJava.get(bedrockIdentifier);
        return list == null ? List.of() : list;
    }

    public static BedrockTarget bedrockTarget(final Item item) {
        ensureLoaded();
        // Null for an item that had no entry in items.json.
        return javaToBedrock.get(item);
    }

    /** Whether the identifier is a member of the given item tag. */
    public static boolean hasTag(final String bedrockIdentifier, final String tag) {
        ensureLoaded();
        // A tag absent from item_tags.json counts as having no members, so the answer is false.
        final Set<String> set = tagMembers.get(tag);
        return set != null && set.contains(bedrockIdentifier);
    }

    /** All identifiers in an item tag. */
    public static Set<String> tagMembers(final String tag) {
        ensureLoaded();
        final Set<String> set = tagMembers.get(tag);
        // An unknown tag gives an empty set rather than null.
        return set == null ? Set.of() : set;
    }

    /** The tags an identifier belongs to; empty for an untagged identifier. */
    public static Set<String> tagsOf(final String bedrockIdentifier) {
        ensureLoaded();
        final Set<String> set = tagsOfItem.get(bedrockIdentifier);
        return set == null ? Set.of() : set;
    }

    /**
     * Out-of-range values give null, and so does 36, whose entry is null. For example, 5 gives
     * night_vision and 47 is past the end of the 47 entries.
     */
    public static String potion(final int aux) {
        return aux >= 0 && aux < POTIONS.size() ? POTIONS.get(aux) : null;
    }

    /** Potion aux value, or -1 for a null or unknown path. */
    public static int potionAux(final String javaPath) {
        // indexOf returns the first match, so mundane, listed at 1 and 2, always yields 1. The
        // null check stops a null path from matching the decay entry at 36.
        return javaPath == null ? -1 : POTIONS.indexOf(javaPath);
    }

    public static String enchantment(final int bedrockId) {
        // Valid ids are 0 to 41. For example, 9 gives sharpness and 42 gives null.
        return bedrockId >= 0 && bedrockId < ENCHANTMENTS.size() ? ENCHANTMENTS.get(bedrockId) : null;
    }

    public static int enchantmentId(final String javaPath) {
        // Gives -1 when the path is not in the table.
        return ENCHANTMENTS.indexOf(javaPath);
    }

    public static String effect(final int bedrockId) {
        // Ids run from 1 to 37. Id 1 gives speed, and 0 or 38 gives null.
        return bedrockId >= 1 && bedrockId <= EFFECTS.size() ? EFFECTS.get(bedrockId - 1) : null;
    }

    public static int effectId(final String javaPath) {
        final int index = EFFECTS.indexOf(javaPath);
        // poison appears at indexes 18 and 24, and indexOf returns the first, so it always maps to
        // id 19. An unknown path gives 0, which effect treats as no effect.
        return index < 0 ? 0 : index + 1;
    }

    public static String bannerPatternCode(final String javaPath) {
        // Reverse lookup by a linear scan. Paths are unique in the table, so at most one code
        // matches.
        for (final Map.Entry<String, String> e : BANNER_PATTERNS.entrySet()) {
            if (e.getValue().equals(javaPath)) return e.getKey();
        }
        // Null when no pattern has this Java path.
        return null;
    }
}
