/*
 * Keeps the recipe data that a Bedrock server sends and matches a square crafting grid against it.
 * onCraftingData sorts the packet's recipes into per-kind lists and indexes them by net id,
 * clearing everything first only when the packet asks for a clean set. onUnlocked keeps the set of
 * unlocked recipe ids that isUnlocked reads. match first finds the bounding box of the filled
 * slots, then tries shaped recipes (also mirrored), then shapeless recipes through a bipartite
 * assignment, and finally hands off to SpecialRecipes. Descriptor checks in matches and candidates
 * look up tags through the session's BedrockItemRegistry and through ItemMappings.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.item.BedrockItemRegistry;
import dev.talrorix.translate.item.ItemMappings;
import dev.talrorix.translate.item.ItemTranslator;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.ContainerMixData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.CraftingDataType;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.PotionMixData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.MultiRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.ShapedRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.ShapelessRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.SmithingTransformRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.SmithingTrimRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ComplexAliasDescriptor;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.DefaultDescriptor;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.DeferredDescriptor;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptor;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorType;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorWithCount;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemTagDescriptor;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.MolangDescriptor;
import org.cloudburstmc.protocol.bedrock.packet.CraftingDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.UnlockedRecipesPacket;

final class CraftingRecipes {
    static final UUID MAP_EXTENDING = UUID.fromString("8b36268c-1829-483c-a0f1-993b7156a8f2");
    static final UUID MAP_CLONING = UUID.fromString("442d85ed-8272-4543-a6f1-418f90ded05d");
    static final UUID MAP_UPGRADING = UUID.fromString("98c84b38-1085-46bd-b1ce-dd38c159e6cc");
    static final UUID MAP_LOCKING = UUID.fromString("602234e4-cac1-4353-8bb7-b1ebff70024b");
    /**
     * Captures each name between single quotes, so "q.any_tag('minecraft:planks')" yields
     * minecraft:planks; molang and candidates use it to pull tag names out of descriptor
     * expressions.
     */
    private static final Pattern MOLANG_TAG = Pattern.compile("'([^']+)'");
    /**
     * auxMatches accepts any item damage when a descriptor carries this value, just as it does for
     * -1.
     */
    private static final int WILDCARD_AUX = 0x7fff;

    /**
     * Gives tag lookups access to the session through tracker.session, and is passed to
     * SpecialRecipes when remainders are computed.
     */
    private final InventoryTracker tracker;

    final List<ShapedRecipeData> shaped = new ArrayList<>();
    final List<ShapelessRecipeData> shapeless = new ArrayList<>();
    final Map<UUID, Integer> multi = new HashMap<>();
    final List<StonecutterRecipe> stonecutter = new ArrayList<>();
    final List<SmithingTransformRecipeData> smithingTransform = new ArrayList<>();
    final List<SmithingTrimRecipeData> smithingTrim = new ArrayList<>();
    final List<PotionMixData> potionMixes = new ArrayList<>();
    final List<ContainerMixData> containerMixes = new ArrayList<>();
    /**
     * Holds the raw packet object of each indexed recipe kind. Stonecutter entries are stored as
     * their original ShapelessRecipeData, not as StonecutterRecipe. A repeated net id overwrites
     * the earlier entry.
     */
    final Int2ObjectMap<Object> byNetId = new Int2ObjectOpenHashMap<>();

    /**
     * Stays null until an unlock packet arrives, and while it is null isUnlocked reports every
     * recipe as unlocked.
     */
    Set<String> unlocked;

    CraftingRecipes(InventoryTracker tracker) {
        this.tracker = tracker;
    }

    InventoryTracker tracker() {
        return tracker;
    }

    /**
     * Without the clean flag, recipes are appended to what is already held, so a repeated packet
     * adds duplicates to the lists while byNetId simply overwrites.
     */
    void onCraftingData(CraftingDataPacket packet) {
        if (packet.isCleanRecipes()) {
            shaped.clear();
            shapeless.clear();
            multi.clear();
            stonecutter.clear();
            smithingTransform.clear();
            smithingTrim.clear();
            potionMixes.clear();
            containerMixes.clear();
            byNetId.clear();
        }

        for (ShapedRecipeData r : packet.getShapedData()) {
            String tag = r.getTag();
            // Only shaped recipes tagged crafting_table or deprecated are kept; recipes with any
            // other tag are dropped and never indexed.
            if (!"crafting_table".equals(tag) && !"deprecated".equals(tag)) {
                continue;
            }
            shaped.add(r);
            byNetId.put(r.getNetId(), r);
        }

        // Copies the packet's shapeless list so that the user-data recipes can be appended without
        // changing the packet.
        List<ShapelessRecipeData> allShapeless = new ArrayList<>(packet.getShapelessData());
        allShapeless.addAll(packet.getShapelessUserData());
        for (ShapelessRecipeData r : allShapeless) {
            String tag = r.getTag();
            if ("stonecutter".equals(tag)) {
                // A stonecutter recipe keeps only its first ingredient and first result. A recipe
                // that lacks either one is skipped and also left out of byNetId.
                if (!r.getIngredients().isEmpty() && !r.getResults().isEmpty()) {
                    stonecutter.add(new StonecutterRecipe(r.getNetId(), r.getIngredients().getFirst(), r.getResults().getFirst()));
                    byNetId.put(r.getNetId(), r);
                }
                continue;
            }
            if (!"crafting_table".equals(tag) && !"deprecated".equals(tag)) {
                continue;
            }
            shapeless.add(r);
            byNetId.put(r.getNetId(), r);
        }

        for (MultiRecipeData r : packet.getMultiData()) {
            multi.put(r.getUuid(), r.getNetId());
            byNetId.put(r.getNetId(), r);
        }
        for (SmithingTransformRecipeData r : packet.getSmithingTransformData()) {
            smithingTransform.add(r);
            byNetId.put(r.getNetId(), r);
        }
        for (SmithingTrimRecipeData r : packet.getSmithingTrimData()) {
            smithingTrim.add(r);
            byNetId.put(r.getNetId(), r);
        }
        // Potion and container mixes are appended without being indexed by net id.
        potionMixes.addAll(packet.getPotionMixData());
        containerMixes.addAll(packet.getContainerMixData());
        // Reports the cumulative shaped plus shapeless totals after this packet; the other kinds
        // appear only in the log line.
        DebugStats.add("inventory.recipes", shaped.size() + shapeless.size());
        Talrorix.LOG.debug(
            "Talrorix inventory: {} shaped, {} shapeless, {} stonecutter, {} smithing, {} multi recipes",
            shaped.size(), shapeless.size(), stonecutter.size(),
            smithingTransform.size() + smithingTrim.size(), multi.size());
    }

    void onUnlocked(UnlockedRecipesPacket packet) {
        switch (packet.getAction()) {
            // Replaces any earlier set with a copy of the packet's list.
            case INITIALLY_UNLOCKED -> unlocked = new HashSet<>(packet.getUnlockedRecipes());
            case NEWLY_UNLOCKED -> {
                // A NEWLY_UNLOCKED packet that arrives before any initial list creates the set.
                // From then on, every recipe not listed counts as locked.
                if (unlocked == null) {
                    unlocked = new HashSet<>();
                }
                unlocked.addAll(packet.getUnlockedRecipes());
            }
            case REMOVE_UNLOCKED -> {
                // A removal that arrives before any list exists is ignored, so every recipe stays
                // unlocked.
                if (unlocked != null) {
                    packet.getUnlockedRecipes().forEach(unlocked::remove);
                }
            }
            // Leaves an empty but non-null set, so isUnlocked returns false for every recipe id.
            case REMOVE_ALL -> unlocked = new HashSet<>();
        }
    }

    boolean isUnlocked(String recipeId) {
        return unlocked == null || unlocked.contains(recipeId);
    }

    /**
     * An empty slot matches only a null or unrecognised descriptor, and every recognised
     * descriptor requires a non-empty item. That is how the gaps inside a shaped recipe's
     * rectangle are made to accept only air.
     */
    boolean matches(ItemDescriptor descriptor, ItemData item) {
        boolean empty = ItemTranslator.isEmpty(item);
        return switch (descriptor) {
            case DefaultDescriptor d -> !empty
                && sameDefinition(d.getItemId(), d.getIdentifier(), item)
                && auxMatches(d.getAuxValue(), item);
            case ItemTagDescriptor t -> !empty && hasTag(item, t.getItemTag());
            case MolangDescriptor m -> !empty && molang(m.getTagExpression(), item);
            // Compares the full name as a plain string with the item's identifier, and then
            // applies the same damage rule as the default descriptor.
            case DeferredDescriptor d -> !empty
                && d.getFullName().equals(item.getDefinition().getIdentifier())
                && auxMatches(d.getAuxValue(), item);
            // Accepts the name either as the item's exact identifier or as a tag the item carries.
            case ComplexAliasDescriptor c -> !empty
                && (c.getName().equals(item.getDefinition().getIdentifier()) || hasTag(item, c.getName()));
            // Missing, INVALID and unknown descriptors only match an empty slot.
            case null, default -> empty;
        };
    }

    /**
     * A runtime id match counts only when that id is nonzero. Otherwise the identifiers are
     * compared as strings, using the explicit identifier ahead of the definition's own. For
     * example, a definition with runtime id 0 falls through to the identifier comparison.
     */
    private static boolean sameDefinition(ItemDefinition def,
        String identifier, ItemData item) {
        if (def != null && def.getRuntimeId() == item.getDefinition().getRuntimeId() && def.getRuntimeId() != 0) {
            return true;
        }
        String id = identifier != null ? identifier : def == null ? null : def.getIdentifier();
        return id != null && id.equals(item.getDefinition().getIdentifier());
    }

    private static boolean auxMatches(int aux, ItemData item) {
        return aux == WILDCARD_AUX || aux == -1 || aux == item.getDamage();
    }

    /**
     * Looks the tag up in the session's BedrockItemRegistry, keyed by the item's identifier
     * string.
     */
    boolean hasTag(ItemData item, String tag) {
        return tracker.session.state(BedrockItemRegistry.class)
            .hasTag(item.getDefinition().getIdentifier(), tag);
    }

    /**
     * Spaces are stripped before the quoted names are collected. If "all_tags" appears anywhere in
     * the expression, every name must be a tag of the item; otherwise any one is enough. For
     * example, all_tags('a','b') fails at the first missing tag, and any_tag('a','b') succeeds at
     * the first hit. An expression with no quoted name is logged once and never matches.
     */
    private boolean molang(String expression, ItemData item) {
        String e = expression.replace(" ", "");
        Matcher m = MOLANG_TAG.matcher(e);
        List<String> tags = new ArrayList<>();
        while (m.find()) {
            tags.add(m.group(1));
        }
        if (tags.isEmpty()) {
            ItemDescriptorMolangLog.once(expression);
            return false;
        }
        boolean all = e.contains("all_tags");
        for (String tag : tags) {
            boolean has = hasTag(item, tag);
            if (all && !has) {
                return false;
            }
            if (!all && has) {
                return true;
            }
        }
        return all;
    }

    /**
     * Collects, in insertion order and without duplicates, the identifiers that could satisfy a
     * descriptor. A Molang expression yields the union of its quoted tags' members from
     * ItemMappings alone, whether or not it is all_tags. A null or unknown descriptor yields an
     * empty set.
     */
    Set<String> candidates(ItemDescriptor descriptor) {
        Set<String> out = new LinkedHashSet<>();
        switch (descriptor) {
            case DefaultDescriptor d -> {
                String id = d.getIdentifier() != null
                    ? d.getIdentifier()
                    : d.getItemId() == null ? null : d.getItemId().getIdentifier();
                if (id != null) {
                    out.add(id);
                }
            }
            case ItemTagDescriptor t -> {
                out.addAll(ItemMappings.tagMembers(t.getItemTag()));
                out.addAll(tracker.session.state(BedrockItemRegistry.class).customTagMembers(t.getItemTag()));
            }
            case MolangDescriptor m -> {
                Matcher matcher = MOLANG_TAG.matcher(m.getTagExpression());
                while (matcher.find()) {
                    out.addAll(ItemMappings.tagMembers(matcher.group(1)));
                }
            }
            case DeferredDescriptor d -> out.add(d.getFullName());
            case ComplexAliasDescriptor c -> out.add(c.getName());
            case null, default -> { }
        }
        return out;
    }

    /**
     * The grid is row-major with size columns. For example, a 3x3 grid with items only at (1,0)
     * and (1,1) gives minX=maxX=1, minY=0 and maxY=1, so only 1x2 shaped recipes are tried,
     * anchored at column 1 and row 0. An empty grid returns null.
     */
    Match match(ItemData[] grid, int size) {
        int minX = size;
        int minY = size;
        int maxX = -1;
        int maxY = -1;
        int filled = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (!ItemTranslator.isEmpty(grid[y * size + x])) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    filled++;
                }
            }
        }
        if (filled == 0) {
            return null;
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;

        // Shaped recipes are tried first; shapeless ones are only considered
        // when no shaped recipe matches.
        Match best = null;
        for (ShapedRecipeData r : shaped) {
            if (r.getWidth() != w || r.getHeight() != h || r.getResults().isEmpty()) {
                continue;
            }
            // The unmirrored layout is tried first, and the first layout that fits is the only one
            // kept for this recipe.
            for (int mirror = 0; mirror < 2; mirror++) {
                int[] consumed = shapedMatch(r, grid, size, minX, minY, mirror == 1);
                if (consumed != null) {
                    best = better(best, new Match(r.getNetId(), r.getId(), r.getResults().getFirst(),
                        consumed, remainders(grid, consumed), false, r.getPriority()));
                    break;
                }
            }
        }
        if (best != null) {
            return best;
        }
        for (ShapelessRecipeData r : shapeless) {
            if (r.getResults().isEmpty()) {
                continue;
            }
            int[] consumed = shapelessMatch(r.getIngredients(), grid);
            if (consumed != null) {
                best = better(best, new Match(r.getNetId(), r.getId(), shapelessOutput(r, grid),
                    consumed, remainders(grid, consumed), false, r.getPriority()));
            }
        }
        if (best != null) {
            return best;
        }
        // SpecialRecipes is reached only when neither a shaped nor a shapeless recipe matched.
        return SpecialRecipes.match(this, grid, size);
    }

    // The lower priority value wins; on a tie the earlier match is kept.
    private static Match better(Match current, Match candidate) {
        if (current == null) {
            return candidate;
        }
        return candidate.priority() < current.priority() ? candidate : current;
    }

    /**
     * offX and offY are the top-left corner of the filled bounding box, and any filled slot
     * outside the recipe's rectangle rejects the match. The returned array gives, for each grid
     * slot, how many items are used up there.
     */
    private int[] shapedMatch(ShapedRecipeData r, ItemData[] grid, int size, int offX, int offY,
        boolean mirrored) {
        int[] consumed = new int[grid.length];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int rx = x - offX;
                int ry = y - offY;
                ItemData item = grid[y * size + x];
                if (rx < 0 || ry < 0 || rx >= r.getWidth() || ry >= r.getHeight()) {
                    if (!ItemTranslator.isEmpty(item)) {
                        return null;
                    }
                    continue;
                }
                // Mirroring reads the ingredient row from the right: with width 3, rx 0 reads
                // column 2.
                int ix = mirrored ? r.getWidth() - 1 - rx : rx;
                ItemDescriptorWithCount d = r.getIngredients().get(ry * r.getWidth() + ix);
                if (!matches(d.getDescriptor(), item)) {
                    return null;
                }
                if (!ItemTranslator.isEmpty(item)) {
                    // An ingredient count of 0 or less still uses up one item, and a stack holding
                    // fewer than that rejects the recipe.
                    int need = Math.max(1, d.getCount());
                    if (item.getCount() < need) {
                        return null;
                    }
                    consumed[y * size + x] = need;
                }
            }
        }
        return consumed;
    }

    // Every ingredient unit has to be assigned to its own occupied grid slot,
    // and every occupied slot has to be used.
    private int[] shapelessMatch(List<ItemDescriptorWithCount> ingredients, ItemData[] grid) {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < grid.length; i++) {
            if (!ItemTranslator.isEmpty(grid[i])) {
                slots.add(i);
            }
        }
        // Adds up the units that all valid ingredients need, stopping early once they exceed the
        // filled slots. For example, counts 2 and 1 need exactly three filled slots. Null and
        // INVALID descriptors are ignored here and below.
        long total = 0;
        for (ItemDescriptorWithCount d : ingredients) {
            if (d.getDescriptor() == null || d.getDescriptor().getType() == ItemDescriptorType.INVALID) {
                continue;
            }
            total += Math.max(1, d.getCount());
            if (total > slots.size()) {
                return null;
            }
        }
        if (total != slots.size()) {
            return null;
        }
        // An ingredient with a count of N needs N separate slots.
        List<ItemDescriptor> needs = new ArrayList<>();
        for (ItemDescriptorWithCount d : ingredients) {
            if (d.getDescriptor() == null || d.getDescriptor().getType() == ItemDescriptorType.INVALID) {
                continue;
            }
            for (int i = 0; i < Math.max(1, d.getCount()); i++) {
                needs.add(d.getDescriptor());
            }
        }
        if (!assign(needs, slots, grid)) {
            return null;
        }
        // Each filled slot gives exactly one item, because each unit took a slot of its own and
        // the unit total equals the slot count.
        int[] consumed = new int[grid.length];
        for (int slot : slots) {
            consumed[slot] = 1;
        }
        return consumed;
    }

    // Augmenting-path bipartite matching of ingredient units to grid slots.
    private boolean assign(List<ItemDescriptor> needs, List<Integer> slots, ItemData[] grid) {
        // Checks every unit against every filled slot once up front, so that the recursive search
        // only reads booleans.
        boolean[][] fits = new boolean[needs.size()][slots.size()];
        for (int n = 0; n < needs.size(); n++) {
            for (int s = 0; s < slots.size(); s++) {
                fits[n][s] = matches(needs.get(n), grid[slots.get(s)]);
            }
        }
        // owner[s] holds the index of the unit assigned to slot s, or -1 while the slot is free.
        // Each unit starts its search with a fresh seen array.
        int[] owner = new int[slots.size()];
        Arrays.fill(owner, -1);
        for (int n = 0; n < needs.size(); n++) {
            if (!augment(n, fits, owner, new boolean[slots.size()])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries each fitting slot this search has not yet visited. If the slot is taken, it tries to
     * move the current owner to another slot. For example, if unit A fits slots 0 and 1 and unit B
     * fits only slot 0, A first takes 0; B's search then moves A to 1, and B gets 0.
     */
    private static boolean augment(int need, boolean[][] fits, int[] owner, boolean[] seen) {
        for (int s = 0; s < owner.length; s++) {
            if (!fits[need][s] || seen[s]) {
                continue;
            }
            seen[s] = true;
            if (owner[s] < 0 || augment(owner[s], fits, owner, seen)) {
                owner[s] = need;
                return true;
            }
        }
        return false;
    }

    private ItemData shapelessOutput(ShapelessRecipeData r, ItemData[] grid) {
        ItemData result = r.getResults().getFirst();
        // For every other recipe type, the first result object is returned unchanged.
        if (r.getType() != CraftingDataType.SHULKER_BOX) {
            return result;
        }
        // The resulting shulker box keeps the tag of the shulker box in the grid.
        for (ItemData item : grid) {
            if (!ItemTranslator.isEmpty(item)
                && item.getDefinition().getIdentifier().contains("shulker_box") && item.getTag() != null) {
                return result.toBuilder().tag(item.getTag()).build();
            }
        }
        return result;
    }

    /**
     * Every slot is AIR except the non-empty slots that were used up, where
     * SpecialRecipes.remainder decides what stays behind.
     */
    ItemData[] remainders(ItemData[] grid, int[] consumed) {
        ItemData[] out = new ItemData[grid.length];
        for (int i = 0; i < grid.length; i++) {
            out[i] = ItemData.AIR;
            if (consumed[i] > 0 && !ItemTranslator.isEmpty(grid[i])) {
                out[i] = SpecialRecipes.remainder(tracker, grid[i]);
            }
        }
        return out;
    }

    /**
     * Checks only the ingredient descriptor, not its count. Results keep the order in which the
     * recipes were received, and an empty input gives an empty list.
     */
    List<StonecutterRecipe> stonecutterFor(ItemData input) {
        List<StonecutterRecipe> out = new ArrayList<>();
        if (ItemTranslator.isEmpty(input)) {
            return out;
        }
        for (StonecutterRecipe r : stonecutter) {
            if (matches(r.input().getDescriptor(), input)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Returns null when no multi recipe with this UUID has been received.
     */
    Integer multiNetId(UUID uuid) {
        return multi.get(uuid);
    }

    // Every non-empty result of a recipe but the primary one.
    List<ItemData> extraResults(int netId) {
        // Stonecutter net ids also map to their ShapelessRecipeData, so their extra results are
        // reported too. Unknown net ids and other recipe kinds give an empty list.
        Object recipe = byNetId.get(netId);
        List<ItemData> results = switch (recipe) {
            case ShapedRecipeData r -> r.getResults();
            case ShapelessRecipeData r -> r.getResults();
            case null, default -> List.of();
        };
        if (results.size() <= 1) {
            return List.of();
        }
        List<ItemData> out = new ArrayList<>();
        // For example, results [A, air, B] give [B]; the list returned is an unmodifiable copy.
        for (ItemData item : results.subList(1, results.size())) {
            if (!ItemTranslator.isEmpty(item)) {
                out.add(item);
            }
        }
        return List.copyOf(out);
    }

    /**
     * consumed and remainders are both indexed by grid slot, and better prefers the lower priority
     * value.
     */
    record Match(int netId, String recipeId, ItemData output, int[] consumed, ItemData[] remainders,
        boolean multi, int priority) {}

    record StonecutterRecipe(int netId, ItemDescriptorWithCount input, ItemData result) {}

    private static final class ItemDescriptorMolangLog {
        /**
         * Being static, the set spans every instance and session, so each distinct expression is
         * logged only once while the class is loaded.
         */
        private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

        static void once(String expression) {
            if (SEEN.add(expression)) {
                Talrorix.LOG.debug("Talrorix inventory: unsupported MOLANG recipe descriptor {}", expression);
            }
        }
    }
}
