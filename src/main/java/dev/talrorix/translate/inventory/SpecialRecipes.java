/*
 * Recognises crafting grids that no fixed ingredient list describes and builds a match for them.
 * match tries repair, firework rocket, firework star, map cloning, book cloning and banner
 * duplication in that order and returns the first hit. Each matcher looks only at the filled slots
 * and returns null for a layout it does not accept. Otherwise it builds the output item and hands
 * it to result, which looks up the recipe's network id and works out consumption and remainders.
 * Definitions, durability and dye colours come from the session's BedrockItemRegistry and from
 * Java items mapped through ItemMappings.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.translate.item.BedrockItemRegistry;
import dev.talrorix.translate.item.ItemMappings;
import dev.talrorix.translate.item.ItemTranslator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

import org.cloudburstmc.nbt.NbtList;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * Crafting recipes that are computed in code rather than listed as data
 * (repair, fireworks, map and book cloning, banner duplication), matched
 * against a bedrock crafting grid.
 */
final class SpecialRecipes {

    /**
     * Fixed recipe ids; result passes each to multiNetId and stores its string form in the match,
     * and both firework matchers share FIREWORKS.
     */
    static final UUID REPAIR_ITEM = UUID.fromString("00000000-0000-0000-0000-000000000001");
    static final UUID FIREWORKS = UUID.fromString("00000000-0000-0000-0000-000000000002");
    static final UUID MAP_CLONING = UUID.fromString("85939755-ba10-4d9d-a4cc-efb7a8e943c4");
    static final UUID BOOK_CLONING = UUID.fromString("d1ca6b84-338e-4f2f-9c6b-76cc8b4bd98d");
    static final UUID BANNER_DUPLICATE = UUID.fromString("b5c5d105-75a2-4076-af2b-923ea2bf4bf0");

    private SpecialRecipes() {
    }

    /** The special recipe this grid is, or null. */
    static CraftingRecipes.Match match(CraftingRecipes recipes, ItemData[] grid, int size) {
        // Indices of non-empty cells in grid order; every matcher works from this list, so the
        // grid order decides which item is a and which is b.
        List<Integer> filled = new ArrayList<>();
        for (int i = 0; i < grid.length; i++) {
            if (!ItemTranslator.isEmpty(grid[i])) filled.add(i);
        }
        InventoryTracker t = trackerOf(recipes);
        CraftingRecipes.Match m;
        // The first non-null match wins, and later matchers are not tried.
        if ((m = repair(t, recipes, grid, filled)) != null) return m;
        if ((m = fireworkRocket(t, recipes, grid, filled)) != null) return m;
        if ((m = fireworkStar(t, recipes, grid, filled)) != null) return m;
        if ((m = mapCloning(recipes, grid, filled)) != null) return m;
        if ((m = bookCloning(recipes, grid, filled)) != null) return m;
        return bannerDuplicate(recipes, grid, filled);
    }

    private static InventoryTracker trackerOf(CraftingRecipes recipes) {
        return recipes.tracker();
    }

    private static String id(ItemData item) {
        return item.getDefinition().getIdentifier();
    }

    /**
     * Builds a match only if the recipe id has a registered network id; otherwise the grid counts
     * as unmatched.
     */
    private static CraftingRecipes.Match result(CraftingRecipes recipes, UUID uuid, ItemData output, ItemData[] grid,
            List<Integer> consumedSlots, List<Integer> keptSlots) {
        Integer netId = recipes.multiNetId(uuid);
        if (netId == null) return null;
        // Every consumed or kept slot loses one item and remainders are computed from that, then
        // each kept slot gets one unit of its own item back, so a kept written book or patterned
        // banner survives the craft.
        int[] consumed = new int[grid.length];
        for (int slot : consumedSlots) consumed[slot] = 1;
        for (int slot : keptSlots) consumed[slot] = 1;
        ItemData[] remainders = recipes.remainders(grid, consumed);
        for (int slot : keptSlots) remainders[slot] = ItemTranslator.withCount(grid[slot], 1);
        return new CraftingRecipes.Match(netId, uuid.toString(), output, consumed, remainders, true, 0);
    }

    // ---- repair: two damageable items of one kind recombined ----

    private static CraftingRecipes.Match repair(InventoryTracker t, CraftingRecipes recipes,
                                                ItemData[] grid, List<Integer> filled) {
        // Requires exactly two single items with the same identifier; their tags and aux values
        // are not compared.
        if (filled.size() != 2) return null;
        ItemData a = grid[filled.get(0)];
        ItemData b = grid[filled.get(1)];
        if (!id(a).equals(id(b)) || a.getCount() != 1 || b.getCount() != 1) return null;
        int max = maxDurability(t, a);
        if (max <= 0) return null;
        // summed remaining durability, plus a 5% bonus
        int durability = (max - damage(a)) + (max - damage(b)) + (max * 5 / 100);
        // E.g. max 100 with damages 80 and 90 gives 20 + 10 + 5 = 35 and a new damage of 65;
        // damages 30 and 50 give 125, which exceeds max, so damage clamps to 0 and no Damage tag
        // is written.
        int newDamage = Math.max(0, max - durability);
        NbtMapBuilder tag = NbtMap.builder();
        if (newDamage > 0) tag.putInt("Damage", newDamage);
        // The output keeps a's definition and aux but gets a fresh tag holding at most Damage, so
        // other tag data on the inputs is not carried over.
        ItemData output = a.toBuilder().count(1).tag(tag.isEmpty() ? null : tag.build())
                .usingNetId(false).netId(0).build();
        return result(recipes, REPAIR_ITEM, output, grid, filled, List.of());
    }

    // ---- fireworks: a paper, gunpowder, and any stars ----

    private static CraftingRecipes.Match fireworkRocket(InventoryTracker t, CraftingRecipes recipes,
                                                        ItemData[] grid, List<Integer> filled) {
        // Any item other than paper, gunpowder or a firework star rejects the grid; a star without
        // a FireworksItem compound still counts as an ingredient but adds no explosion.
        int paper = 0, gunpowder = 0;
        List<NbtMap> explosions = new ArrayList<>();
        for (int slot : filled) {
            ItemData item = grid[slot];
            switch (id(item)) {
                case "minecraft:paper" -> paper++;
                case "minecraft:gunpowder" -> gunpowder++;
                case "minecraft:firework_star" -> {
                    NbtMap tag = item.getTag();
                    if (tag != null && tag.get("FireworksItem") instanceof NbtMap explosion) {
                        explosions.add(explosion);
                    }
                }
                default -> {
                    return null;
                }
            }
        }
        // The gunpowder count becomes the Flight byte, so one to three gunpowder give flight 1 to
        // 3, and the rocket is built as a stack of 3.
        if (paper != 1 || gunpowder < 1 || gunpowder > 3) return null;
        ItemData rocket = item(t, "minecraft:firework_rocket", 0, 3);
        if (rocket == null) return null;
        NbtMap fireworks = NbtMap.builder()
                .putByte("Flight", (byte) gunpowder)
                .putList("Explosions", NbtType.COMPOUND, explosions)
                .build();
        return result(recipes, FIREWORKS, rocket.toBuilder()
                .tag(NbtMap.builder().putCompound("Fireworks", fireworks).build()).build(),
                grid, filled, List.of());
    }

    private static CraftingRecipes.Match fireworkStar(InventoryTracker t, CraftingRecipes recipes,
                                                      ItemData[] grid, List<Integer> filled) {
        int gunpowder = 0;
        int shape = 0; // 0 without a shape item, -1 once more than one shape item is present
        boolean trail = false, flicker = false;
        ByteArrayOutputStream colors = new ByteArrayOutputStream();
        for (int slot : filled) {
            ItemData item = grid[slot];
            String id = id(item);
            switch (id) {
                case "minecraft:gunpowder" -> gunpowder++;
                // A second shape item of any kind sets shape to -1, which the final check rejects.
                case "minecraft:fire_charge" -> shape = shape == 0 ? 1 : -1;
                case "minecraft:gold_nugget" -> shape = shape == 0 ? 2 : -1;
                case "minecraft:feather" -> shape = shape == 0 ? 4 : -1;
                case "minecraft:diamond" -> trail = true;
                case "minecraft:glowstone_dust" -> flicker = true;
                default -> {
                    // Heads are tested before dyes; an item that is neither a head nor a dye
                    // rejects the grid.
                    if (id.endsWith("_head") || id.equals("minecraft:skull")) {
                        shape = shape == 0 ? 3 : -1;
                        break;
                    }
                    int dye = dyeIndex(item);
                    if (dye < 0) return null;
                    // Each dye appends one colour byte, so repeated dyes give repeated colours in
                    // grid order.
                    colors.write(dye);
                }
            }
        }
        // Needs exactly one gunpowder and at least one dye; shape stays 0 with no shape item, and
        // extra diamonds or glowstone only set their flag.
        if (gunpowder != 1 || colors.size() == 0 || shape < 0) return null;
        ItemData star = item(t, "minecraft:firework_star", 0, 1);
        if (star == null) return null;
        byte[] colorBytes = colors.toByteArray();
        NbtMap explosion = NbtMap.builder()
                .putByte("FireworkType", (byte) shape)
                .putByteArray("FireworkColor", colorBytes)
                .putByteArray("FireworkFade", new byte[0])
                .putBoolean("FireworkFlicker", flicker)
                .putBoolean("FireworkTrail", trail)
                .build();
        // the first color's RGB becomes the item's tint
        int rgb = DyeColor.byId(15 - (colorBytes[0] & 0xF)).getFireworkColor();
        NbtMap tag = NbtMap.builder()
                .putCompound("FireworksItem", explosion)
                .putInt("customColor", 0xFF00_0000 | rgb)
                .build();
        return result(recipes, FIREWORKS, star.toBuilder().tag(tag).build(), grid, filled, List.of());
    }

    // ---- map cloning (exactly one filled map, copied onto empties) ----

    private static CraftingRecipes.Match mapCloning(CraftingRecipes recipes, ItemData[] grid,
                                                    List<Integer> filled) {
        // Only filled and empty maps are accepted, and there must be exactly one filled map.
        ItemData map = null;
        int mapSlot = -1;
        List<Integer> empties = new ArrayList<>();
        for (int slot : filled) {
            String id = id(grid[slot]);
            if (id.equals("minecraft:filled_map")) {
                if (map != null) return null;
                map = grid[slot];
                mapSlot = slot;
            } else if (id.equals("minecraft:empty_map")) {
                empties.add(slot);
            } else {
                return null;
            }
        }
        if (map == null || empties.isEmpty()) return null;
        // Every slot, the filled map included, is consumed, and the output count is the empties
        // plus one, so the original comes back inside the output stack; e.g. one filled and two
        // empty maps give 3.
        List<Integer> all = new ArrayList<>(empties);
        all.add(mapSlot);
        return result(recipes, MAP_CLONING,
                ItemTranslator.withNetId(ItemTranslator.withCount(map, empties.size() + 1), 0),
                grid, all, List.of());
    }

    // ---- book cloning (one written book, the rest blank) ----

    private static CraftingRecipes.Match bookCloning(CraftingRecipes recipes, ItemData[] grid,
                                                     List<Integer> filled) {
        ItemData book = null;
        int bookSlot = -1;
        List<Integer> writable = new ArrayList<>();
        for (int slot : filled) {
            String id = id(grid[slot]);
            if (id.equals("minecraft:written_book")) {
                if (book != null) return null;
                book = grid[slot];
                bookSlot = slot;
            } else if (id.equals("minecraft:writable_book")) {
                writable.add(slot);
            } else {
                return null;
            }
        }
        // A written book without a tag is not cloned.
        if (book == null || writable.isEmpty() || book.getTag() == null) return null;
        // A missing or non-numeric generation counts as 0, so an original gives copies of
        // generation 1 and a generation-1 copy gives generation 2.
        int generation = book.getTag().get("generation") instanceof Number n ? n.intValue() : 0;
        if (generation >= 2) return null; // a copy of a copy can't be copied any further
        NbtMap tag = book.getTag().toBuilder().putInt("generation", generation + 1).build();
        // One copy per writable book, each with the source tag and the raised generation, and with
        // the net id cleared.
        ItemData copy = book.toBuilder().count(writable.size()).tag(tag)
                .usingNetId(false).netId(0).build();
        // Writable books are consumed, while the written book is kept and returned as one unit
        // through the kept-slot remainder.
        return result(recipes, BOOK_CLONING, copy, grid, writable, List.of(bookSlot));
    }

    // ---- banner duplicate (a pattern from one onto a banner of the same base) ----

    private static CraftingRecipes.Match bannerDuplicate(CraftingRecipes recipes, ItemData[] grid,
                                                         List<Integer> filled) {
        // Needs two banners with the same aux value, exactly one of which has a non-empty Patterns
        // list; two patterned or two blank banners do not match.
        if (filled.size() != 2) return null;
        ItemData a = grid[filled.get(0)];
        ItemData b = grid[filled.get(1)];
        if (!id(a).equals("minecraft:banner") || !id(b).equals("minecraft:banner")
                || a.getDamage() != b.getDamage()) return null;
        boolean aPatterned = patterned(a), bPatterned = patterned(b);
        if (aPatterned == bPatterned) return null;
        int source = aPatterned ? filled.get(0) : filled.get(1);
        int blank = aPatterned ? filled.get(1) : filled.get(0);
        // The output is a one-item copy of the patterned banner; the blank one is consumed and the
        // patterned one kept.
        ItemData copy = ItemTranslator.withNetId(ItemTranslator.withCount(grid[source], 1), 0);
        return result(recipes, BANNER_DUPLICATE, copy, grid, List.of(blank), List.of(source));
    }

    private static boolean patterned(ItemData banner) {
        NbtMap tag = banner.getTag();
        return tag != null && tag.get("Patterns") instanceof NbtList<?> list && !list.isEmpty();
    }

    // ---- shared helpers ----

    private static int damage(ItemData item) {
        // Reads Damage from the tag; it is 0 when there is no tag or no numeric Damage.
        return item.getTag() != null && item.getTag().get("Damage") instanceof Number n ? n.intValue() : 0;
    }

    /**
     * Uses the bedrock registry's durability when it is positive, otherwise the mapped Java
     * item's; 0 means not damageable, which stops repair.
     */
    private static int maxDurability(InventoryTracker t, ItemData item) {
        BedrockItemRegistry.Properties props = t.session.state(BedrockItemRegistry.class).properties(id(item));
        if (props.maxDamage() > 0) return props.maxDamage();
        Item java = javaItem(id(item));
        return java == null ? 0 : new ItemStack(java).getMaxDamage();
    }

    /** Firework color index of a dye item, or -1. */
    static int dyeIndex(ItemData item) {
        // Four identifiers are mapped by name; other items use the DYE component of their mapped
        // Java item as 15 minus its id, so DyeColor id 0 becomes index 15.
        return switch (id(item)) {
            case "minecraft:ink_sac" -> 0;
            case "minecraft:cocoa_beans" -> 3;
            case "minecraft:lapis_lazuli" -> 4;
            case "minecraft:bone_meal" -> 15;
            default -> {
                Item mapped = javaItem(id(item));
                DyeColor color = mapped == null ? null : new ItemStack(mapped).get(DataComponents.DYE);
                yield color == null ? -1 : 15 - color.getId();
            }
        };
    }

    private static Item javaItem(String bedrockId) {
        // When a bedrock id maps to several Java targets, only the first is used.
        List<ItemMappings.JavaTarget> targets = ItemMappings.javaTargets(bedrockId);
        return targets.isEmpty() ? null : targets.getFirst().item();
    }

    /** An item with the given identifier, aux value and count, or null if it has no definition. */
    static ItemData item(InventoryTracker t, String identifier, int aux, int count) {
        // Aux goes into the damage field; with no definition, the firework matchers return null
        // and remainder returns air.
        ItemDefinition def = t.session.state(BedrockItemRegistry.class).definition(t.session, identifier);
        if (def == null) return null;
        return ItemData.builder().definition(def).damage(aux).count(count).build();
    }

    /** What remains of an item after crafting with it, or air. */
    static ItemData remainder(InventoryTracker t, ItemData item) {
        // Takes the crafting remainder of the mapped Java item and converts it back to bedrock;
        // any missing step yields air.
        Item java = javaItem(id(item));
        if (java == null) return ItemData.AIR;
        ItemStackTemplate rest = java.getCraftingRemainder();
        if (rest == null) return ItemData.AIR;
        ItemMappings.BedrockTarget target = ItemMappings.bedrockTarget(rest.item().value());
        if (target == null) return ItemData.AIR;
        // Block targets use aux 0 and other targets their mapped data value; the count comes from
        // the Java remainder template.
        ItemData out = item(t, target.identifier(), target.block() ? 0 : target.data(), rest.count());
        return out == null ? ItemData.AIR : out;
    }
}
