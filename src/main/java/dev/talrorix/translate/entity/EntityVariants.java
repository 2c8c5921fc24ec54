/*
 * Converts Bedrock entity variant numbers and strings into Java entity types, items, potions,
 * armor stand rotations and registry holders. Most methods are stateless switch or list lookups
 * that fall back to a default or null on unknown input. The registry-based methods all go through
 * holder, which resolves a name against the session's registry access and records each miss in one
 * static set shared by every caller. indexed turns a Bedrock index into a name through one of the
 * public name lists, and profession and villagerType then retry with a default name when that
 * fails.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Rotations;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;

/** Maps Bedrock entity variants to Java's. */
public final class EntityVariants {
    /**
     * No instances; every member is static.
     */
    private EntityVariants() {
    }

    /**
     * Position is the mapping: boat() returns the element at the Bedrock variant, so entry i is
     * the Java type for variant i, and CHEST_BOATS must keep the same wood order.
     */
    private static final List<EntityType<?>> BOATS = List.of(
            EntityTypes.OAK_BOAT, EntityTypes.SPRUCE_BOAT, EntityTypes.BIRCH_BOAT,
            EntityTypes.JUNGLE_BOAT, EntityTypes.ACACIA_BOAT, EntityTypes.DARK_OAK_BOAT,
            EntityTypes.MANGROVE_BOAT, EntityTypes.BAMBOO_RAFT,
            EntityTypes.CHERRY_BOAT, EntityTypes.PALE_OAK_BOAT);

    private static final List<EntityType<?>> CHEST_BOATS = List.of(
            EntityTypes.OAK_CHEST_BOAT, EntityTypes.SPRUCE_CHEST_BOAT, EntityTypes.BIRCH_CHEST_BOAT,
            EntityTypes.JUNGLE_CHEST_BOAT, EntityTypes.ACACIA_CHEST_BOAT, EntityTypes.DARK_OAK_CHEST_BOAT,
            EntityTypes.MANGROVE_CHEST_BOAT, EntityTypes.BAMBOO_CHEST_RAFT,
            EntityTypes.CHERRY_CHEST_BOAT, EntityTypes.PALE_OAK_CHEST_BOAT);

    /**
     * Chooses the list by the chest flag, then indexes it by variant; e.g. boat(3, false) is
     * JUNGLE_BOAT, while boat(12, true) or boat(-1, true) falls back to OAK_CHEST_BOAT.
     */
    public static EntityType<?> boat(int variant, boolean chest) {
        List<EntityType<?>> list = chest ? CHEST_BOATS : BOATS;
        return variant >= 0 && variant < list.size() ? list.get(variant) : list.get(0);
    }

    /**
     * Registry names meant for indexed(): the Bedrock variant number is the position in this list,
     * so reordering the entries changes which Java entry each number gets.
     */
    public static final List<String> WOLF = List.of(
            "pale", "ashen", "black", "chestnut", "rusty", "snowy", "spotted", "striped", "woods");

    public static final List<String> CAT = List.of(
            "white", "black", "red", "siamese", "british_shorthair", "calico",
            "persian", "ragdoll", "tabby", "all_black", "jellie");

    public static final List<String> FROG = List.of("temperate", "cold", "warm");

    /**
     * Same positional rule as the other name lists; "none" at index 0 is also the fallback name
     * profession() retries with.
     */
    public static final List<String> PROFESSIONS = List.of(
            "none", "farmer", "fisherman", "shepherd", "fletcher", "librarian", "cartographer",
            "cleric", "armorer", "weaponsmith", "toolsmith", "butcher", "leatherworker",
            "mason", "nitwit");

    /**
     * "plains" at index 0 is also the fallback name villagerType() retries with.
     */
    public static final List<String> VILLAGER_TYPES = List.of(
            "plains", "desert", "jungle", "savanna", "snow", "swamp", "taiga");

    /** Missing registry entries already logged, so each one is logged only once. */
    private static final Set<String> LOGGED_MISSING = ConcurrentHashMap.newKeySet();

    /** Bedrock axolotl variant to Java's: 1 and 3 swap, anything out of range becomes 0. */
    public static int axolotl(int bedrock) {
        // Only 1 and 3 trade places; e.g. 2 stays 2, 4 stays 4, while 5 or -1 become 0.
        return switch (bedrock) {
            case 1 -> 3;
            case 3 -> 1;
            default -> bedrock >= 0 && bedrock <= 4 ? bedrock : 0;
        };
    }

    /** Bedrock colour index to the Java one, or 16 (no colour) when out of range. */
    public static byte shulkerColor(int variant) {
        // Reverses the 0–15 order, so 0 becomes 15 and 15 becomes 0; 16 or -1 give 16.
        return variant >= 0 && variant <= 15 ? (byte) (15 - variant) : 16;
    }

    /** Spell id from its colour; 0 when the colour is not known. */
    public static byte spell(int color) {
        // Masking keeps only the low 24 bits, so any alpha or high byte in the colour is ignored
        // and both 0xFFB3B3CC and 0xB3B3CC give 1.
        return switch (color & 0xFFFFFF) {
            case 0xB3B3CC -> 1;
            case 0x664D59 -> 2;
            case 0xB38033 -> 3;
            default -> 0;
        };
    }

    /** Bedrock sound variant name to Java's. */
    public static String soundVariant(String s) {
        // Unknown names pass through unchanged; a null argument makes the String switch throw
        // NullPointerException.
        return switch (s) {
            case "default" -> "classic";
            case "mad" -> "angry";
            default -> s;
        };
    }

    /** Armadillo state from Bedrock's state string, null when unknown. */
    public static Armadillo.ArmadilloState armadillo(String s) {
        // A String switch throws on null, so the null case is answered before it.
        if (s == null) {
            return null;
        }
        return switch (s) {
            case "unrolled" -> Armadillo.ArmadilloState.IDLE;
            case "rolled_up" -> Armadillo.ArmadilloState.ROLLING;
            // Two Bedrock states collapse onto SCARED, so this mapping cannot be reversed.
            case "rolled_up_peeking", "rolled_up_relaxing" -> Armadillo.ArmadilloState.SCARED;
            case "rolled_up_unrolling" -> Armadillo.ArmadilloState.UNROLLING;
            default -> null;
        };
    }

    /** Bedrock's egg climate string to the Java item. */
    public static Item egg(String s) {
        // Unlike armadillo(), there is no null check, so null throws; any other unknown climate
        // gives the plain egg.
        return switch (s) {
            case "warm" -> Items.BROWN_EGG;
            case "cold" -> Items.BLUE_EGG;
            default -> Items.EGG;
        };
    }

    /**
     * The client's registry entry for a name, empty when the name is null, unparsable or not in the
     * registry. A miss is counted and logged once per entry.
     */
    public static <T> Optional<Holder<T>> holder(TalrorixSession session, ResourceKey<? extends Registry<T>> registry, String name) {
        if (name == null) {
            return Optional.empty();
        }
        // A name without a colon gets the default namespace, e.g. "farmer"; a name with a colon is
        // parsed and yields null when malformed, which ends in an empty result.
        Identifier id = name.indexOf(':') >= 0 ? Identifier.tryParse(name) : Identifier.withDefaultNamespace(name);
        if (id == null) {
            return Optional.empty();
        }
        // A registry absent from the session's access is handled like a missing entry below, so it
        // is also counted and logged.
        Optional<? extends Registry<T>> found = session.registryAccess().lookup(registry);
        Optional<Holder<T>> holder = found.isEmpty() ? Optional.empty()
                : found.get().get(ResourceKey.create(registry, id)).map(h -> h);
        if (holder.isEmpty()) {
            DebugStats.inc("entity.variant.missing");
            // The log key joins the registry and entry identifiers, so the same entry name in two
            // registries is logged separately.
            String key = registry.identifier() + "/" + id;
            // The size check runs before add, so the set stops growing near 2048 keys; after that,
            // misses are still counted but no longer logged.
            if (LOGGED_MISSING.size() < 2048 && LOGGED_MISSING.add(key)) {
                Talrorix.LOG.debug("The client has no {} entry; that variant is not shown", key);
            }
        }
        return holder;
    }

    /** The entry named at {@code index} in {@code bedrock}; empty when out of range or missing. */
    public static <T> Optional<Holder<T>> indexed(TalrorixSession session, ResourceKey<? extends Registry<T>> registry, List<String> bedrock, int index) {
        // The bounds check comes first so a bad index never reaches List.get; an index inside the
        // range still returns empty when the entry is missing.
        return index >= 0 && index < bedrock.size() ? holder(session, registry, bedrock.get(index)) : Optional.empty();
    }

    public static Optional<Holder<VillagerProfession>> profession(TalrorixSession session, int index) {
        // The fallback runs both when the index is out of range and when the named entry is
        // missing; the result is still empty if "none" is missing too.
        return indexed(session, Registries.VILLAGER_PROFESSION, PROFESSIONS, index)
                .or(() -> holder(session, Registries.VILLAGER_PROFESSION, "none"));
    }

    public static Optional<Holder<VillagerType>> villagerType(TalrorixSession session, int index) {
        // Same fallback pattern, with "plains"; empty only if "plains" is also absent.
        return indexed(session, Registries.VILLAGER_TYPE, VILLAGER_TYPES, index)
                .or(() -> holder(session, Registries.VILLAGER_TYPE, "plains"));
    }

    /** Bedrock potion id to the Java holder, null when the id has no mapping. */
    public static Holder<Potion> potion(int bedrockId) {
        // Returns null rather than an Optional, so callers must check; ids 1 and 2 both give
        // MUNDANE, and 36, negatives and anything above 46 give null.
        return switch (bedrockId) {
            case 0 -> Potions.WATER;
            case 1, 2 -> Potions.MUNDANE;
            case 3 -> Potions.THICK;
            case 4 -> Potions.AWKWARD;
            case 5 -> Potions.NIGHT_VISION;
            case 6 -> Potions.LONG_NIGHT_VISION;
            case 7 -> Potions.INVISIBILITY;
            case 8 -> Potions.LONG_INVISIBILITY;
            case 9 -> Potions.LEAPING;
            case 10 -> Potions.LONG_LEAPING;
            case 11 -> Potions.STRONG_LEAPING;
            case 12 -> Potions.FIRE_RESISTANCE;
            case 13 -> Potions.LONG_FIRE_RESISTANCE;
            case 14 -> Potions.SWIFTNESS;
            case 15 -> Potions.LONG_SWIFTNESS;
            case 16 -> Potions.STRONG_SWIFTNESS;
            case 17 -> Potions.SLOWNESS;
            case 18 -> Potions.LONG_SLOWNESS;
            case 19 -> Potions.WATER_BREATHING;
            case 20 -> Potions.LONG_WATER_BREATHING;
            case 21 -> Potions.HEALING;
            case 22 -> Potions.STRONG_HEALING;
            case 23 -> Potions.HARMING;
            case 24 -> Potions.STRONG_HARMING;
            case 25 -> Potions.POISON;
            case 26 -> Potions.LONG_POISON;
            case 27 -> Potions.STRONG_POISON;
            case 28 -> Potions.REGENERATION;
            case 29 -> Potions.LONG_REGENERATION;
            case 30 -> Potions.STRONG_REGENERATION;
            case 31 -> Potions.STRENGTH;
            case 32 -> Potions.LONG_STRENGTH;
            case 33 -> Potions.STRONG_STRENGTH;
            case 34 -> Potions.WEAKNESS;
            case 35 -> Potions.LONG_WEAKNESS;
            case 37 -> Potions.TURTLE_MASTER; // 36 has no mapping
            case 38 -> Potions.LONG_TURTLE_MASTER;
            case 39 -> Potions.STRONG_TURTLE_MASTER;
            case 40 -> Potions.SLOW_FALLING;
            case 41 -> Potions.LONG_SLOW_FALLING;
            case 42 -> Potions.STRONG_SLOWNESS;
            case 43 -> Potions.WIND_CHARGED;
            case 44 -> Potions.WEAVING;
            case 45 -> Potions.OOZING;
            case 46 -> Potions.INFESTED;
            default -> null;
        };
    }

    // Six body-part rotations per pose; row 1 is the fallback for an unknown index.
    private static final float[][][] POSES = {
            {{0, 0, 0}, {0, 0, 0}, {-10, 0, -10}, {-15, 0, 10}, {-1, 0, -1}, {1, 0, 1}},
            {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}},
            {{15, 0, 0}, {0, 0, 2}, {-30, 15, 15}, {-60, -20, -10}, {-1, 0, -1}, {1, 0, 1}},
            {{-5, 0, 0}, {0, 0, 2}, {10, 0, -5}, {-60, 20, -10}, {-3, -3, -3}, {3, 3, 3}},
            {{-15, 0, 0}, {0, 0, -2}, {20, 0, -10}, {-110, 50, 0}, {5, -3, -3}, {-5, 3, 3}},
            {{-15, 0, 0}, {0, 0, 0}, {-110, 35, 0}, {-110, -35, 0}, {5, -3, -3}, {-5, 3, 3}},
            {{-15, 0, 0}, {0, 0, 0}, {-110, -35, 0}, {-110, 35, 0}, {5, -3, -3}, {-5, 3, 3}},
            {{0, 0, 0}, {0, 0, 0}, {10, 0, -5}, {-70, -40, 0}, {-1, 0, -1}, {1, 0, 1}},
            {{16, 20, 0}, {0, 0, 0}, {4, 8, 237}, {246, 0, 89}, {-14, -18, -16}, {8, 20, 4}},
            {{-10, 0, -5}, {0, 0, 0}, {-105, 0, 0}, {-100, 0, 0}, {7, 0, 0}, {-46, 0, 0}},
            {{-5, 18, 0}, {0, 22, 0}, {8, 0, -114}, {0, 84, 111}, {-111, 55, 0}, {0, 23, -13}},
            {{-10, -20, 0}, {0, -18, 0}, {0, 0, -112}, {8, 90, 111}, {0, 0, 13}, {-119, -42, 0}},
            {{-4, 67, 0}, {0, 8, 0}, {16, 32, -8}, {-99, 63, 0}, {0, -75, -8}, {4, 63, 8}},
    };

    /** Bedrock's armor stand pose index to the six Java body-part rotations. */
    public static Rotations[] armorStandPose(int pose) {
        // An unknown index uses row 1, the all-zero pose; each row must hold six triples, or the
        // loop below throws.
        float[][] p = pose >= 0 && pose < POSES.length ? POSES[pose] : POSES[1];
        // A fresh array and fresh Rotations are built on every call, so the shared POSES table is
        // never handed out.
        Rotations[] out = new Rotations[6];
        for (int i = 0; i < 6; i++) {
            // Each triple is passed in stored order as the three Rotations components, e.g. pose
            // 0, part 2 gives (-10, 0, -10).
            out[i] = new Rotations(p[i][0], p[i][1], p[i][2]);
        }
        return out;
    }
}
