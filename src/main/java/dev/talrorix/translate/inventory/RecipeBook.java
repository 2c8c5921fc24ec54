/*
 * Builds the crafting recipe book that the Java client sees from the Bedrock recipe data held in
 * the tracker, and fills the crafting grid when the player clicks a recipe. send() rebuilds the
 * list of shown recipes and their displays, sends the recipe property sets and stonecutter list,
 * and then sends the book itself. onPlaceRecipe() later resolves the clicked display id through
 * the same list. It moves grid contents back to the inventory, finds matching items in the 36
 * inventory slots, and queues all moves as one request that is submitted to the tracker. Both
 * methods read the recipes through javaItems(), which turns a Bedrock descriptor into the set of
 * Java items it can match.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.item.BedrockItemRegistry;
import dev.talrorix.translate.item.ItemMappings;
import dev.talrorix.translate.item.ItemTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ClientboundPlaceGhostRecipePacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipePropertySet;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.ContainerMixData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.PotionMixData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.CraftingRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.ShapedRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.ShapelessRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.SmithingTransformRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.SmithingTrimRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptor;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorType;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorWithCount;

final class RecipeBook {
    private final InventoryTracker tracker;
    /**
     * Recipes shown in the last send, in send order; a recipe's position here is the
     * RecipeDisplayId index given to the client, so onPlaceRecipe can map a click back to its
     * recipe.
     */
    private final List<CraftingRecipeData> entries = new ArrayList<>();
    /**
     * Display built for each shown recipe, kept so a ghost recipe can be sent when the player
     * lacks ingredients.
     */
    private final Map<CraftingRecipeData, RecipeDisplay> displays = new HashMap<>();

    RecipeBook(InventoryTracker tracker) {
        this.tracker = tracker;
    }

    void send() {
        CraftingRecipes recipes = tracker.recipes;
        // Both collections are cleared first, so ids restart at 0 and ids from an earlier send no
        // longer resolve.
        entries.clear();
        displays.clear();
        List<ClientboundRecipeBookAddPacket.Entry> book = new ArrayList<>();
        List<CraftingRecipeData> all = new ArrayList<>(recipes.shaped);
        all.addAll(recipes.shapeless);
        for (CraftingRecipeData recipe : all) {
            // Recipes that are locked or have no result are skipped and get no id.
            if (!recipes.isUnlocked(recipe.getId()) || recipe.getResults().isEmpty()) {
                continue;
            }
            RecipeDisplay display = display(recipe);
            if (display == null) {
                continue;
            }
            // The id is taken before the add, so the first kept recipe gets 0, the second 1, and
            // so on, even when earlier recipes were skipped.
            int index = entries.size();
            entries.add(recipe);
            displays.put(recipe, display);
            // Only the first result is translated, and it is used just to choose the book
            // category.
            ItemStack result = ItemTranslator.toJava(tracker.session, recipe.getResults().getFirst());
            book.add(new ClientboundRecipeBookAddPacket.Entry(new RecipeDisplayEntry(
                    new RecipeDisplayId(index), display, OptionalInt.empty(), category(result),
                    requirements(recipe)), false, false));
        }
        tracker.session.sendJava(new ClientboundUpdateRecipesPacket(propertySets(), stonecutter()));
        tracker.session.sendJava(new ClientboundRecipeBookAddPacket(book, true));
        DebugStats.note("inventory.recipeBook", Integer.toString(book.size()));
    }

    /**
     * Builds the client-side display, or returns null when the client grid cannot show the recipe;
     * send() then skips that recipe.
     */
    private RecipeDisplay display(CraftingRecipeData recipe) {
        SlotDisplay result = new SlotDisplay.ItemStackSlotDisplay(
                template(recipe.getResults().getFirst()));
        SlotDisplay.ItemSlotDisplay display = new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE.builtInRegistryHolder());
        List<SlotDisplay> ingredients = new ArrayList<>();
        for (ItemDescriptorWithCount d : recipe.getIngredients()) {
            ingredients.add(slotDisplay(d.getDescriptor()));
        }
        // A shaped recipe keeps its Empty slots so each ingredient stays at its grid position; a 2
        // wide, 2 high recipe gives a 2x2 display with 4 slots.
        if (recipe instanceof ShapedRecipeData shaped) {
            if (shaped.getWidth() > 3 || shaped.getHeight() > 3) return null;
            return new ShapedCraftingRecipeDisplay(shaped.getWidth(), shaped.getHeight(), ingredients, result, display);
        }
        // A shapeless recipe has no positions, so empty or unmapped ingredients are dropped; if 0
        // or more than 9 remain, e.g. 10 mapped ingredients, no display is built.
        ingredients.removeIf(s -> s instanceof SlotDisplay.Empty);
        if (ingredients.isEmpty() || ingredients.size() > 9) return null;
        return new ShapelessCraftingRecipeDisplay(ingredients, result, display);
    }

    private ItemStackTemplate template(ItemData item) {
        ItemStack java = tracker.localJava(item);
        // An item with no Java mapping is shown as a barrier, because fromNonEmptyStack needs a
        // non-empty stack.
        return java.isEmpty() ? new ItemStackTemplate(Items.BARRIER) : ItemStackTemplate.fromNonEmptyStack(java);
    }

    private SlotDisplay slotDisplay(ItemDescriptor descriptor) {
        // Null and INVALID descriptors become the empty slot, as does any descriptor that maps to
        // no Java item (checked below).
        if (descriptor == null || descriptor.getType() == ItemDescriptorType.INVALID) return SlotDisplay.Empty.INSTANCE;
        List<SlotDisplay> options = new ArrayList<>();
        for (Item item : javaItems(descriptor)) {
            options.add(new SlotDisplay.ItemSlotDisplay(item.builtInRegistryHolder()));
        }
        if (options.isEmpty()) return SlotDisplay.Empty.INSTANCE;
        // One match is shown as a plain item slot; several matches, such as a descriptor covering
        // many items, become a Composite that the client can cycle through.
        return options.size() == 1 ? options.getFirst() : new SlotDisplay.Composite(options);
    }

    /**
     * Collects every Java item that any candidate Bedrock id of the descriptor maps to; the
     * LinkedHashSet drops duplicates when several ids map to the same item and keeps first-seen
     * order.
     */
    Set<Item> javaItems(ItemDescriptor descriptor) {
        Set<Item> out = new LinkedHashSet<>();
        for (String id : tracker.recipes.candidates(descriptor)) {
            for (ItemMappings.JavaTarget target : ItemMappings.javaTargets(id)) {
                out.add(target.item());
            }
        }
        return out;
    }

    /**
     * Returns the Java ingredients the client checks when it marks a recipe as craftable; null and
     * INVALID descriptors are skipped like blank cells.
     */
    private Optional<List<net.minecraft.world.item.crafting.Ingredient>> requirements(CraftingRecipeData recipe) {
        List<net.minecraft.world.item.crafting.Ingredient> out = new ArrayList<>();
        for (ItemDescriptorWithCount d : recipe.getIngredients()) {
            if (d.getDescriptor() == null || d.getDescriptor().getType() == ItemDescriptorType.INVALID) continue;
            Set<Item> items = javaItems(d.getDescriptor());
            // A single unmapped ingredient makes the whole result empty, so the client gets no
            // partial list of requirements.
            if (items.isEmpty()) return Optional.empty();
            out.add(net.minecraft.world.item.crafting.Ingredient.of(items.stream()));
        }
        return Optional.of(out);
    }

    /**
     * Block items go to building blocks; items that take damage, can be equipped or act as weapons
     * go to equipment; everything else goes to misc.
     */
    private static RecipeBookCategory category(ItemStack result) {
        if (result.getItem() instanceof BlockItem) return RecipeBookCategories.CRAFTING_BUILDING_BLOCKS;
        if (result.isDamageableItem() || result.has(DataComponents.EQUIPPABLE) || result.has(DataComponents.WEAPON)) {
            return RecipeBookCategories.CRAFTING_EQUIPMENT;
        }
        return RecipeBookCategories.CRAFTING_MISC;
    }

    /**
     * Starts from a copy of the furnace property sets and adds the smithing and brewing sets built
     * from the tracker's recipe lists.
     */
    private Map<ResourceKey<RecipePropertySet>, RecipePropertySet> propertySets() {
        CraftingRecipes recipes = tracker.recipes;
        List<net.minecraft.world.item.crafting.Ingredient> templates = new ArrayList<>();
        List<net.minecraft.world.item.crafting.Ingredient> bases = new ArrayList<>();
        List<net.minecraft.world.item.crafting.Ingredient> additions = new ArrayList<>();
        for (SmithingTransformRecipeData recipe : recipes.smithingTransform) {
            // A transform recipe may have no template; its base and addition are still collected.
            if (recipe.getTemplate() != null) addIngredient(templates, recipe.getTemplate().getDescriptor());
            addIngredient(bases, recipe.getBase().getDescriptor());
            addIngredient(additions, recipe.getAddition().getDescriptor());
        }
        for (SmithingTrimRecipeData recipe : recipes.smithingTrim) {
            addIngredient(templates, recipe.getTemplate().getDescriptor());
            addIngredient(bases, recipe.getBase().getDescriptor());
            addIngredient(additions, recipe.getAddition().getDescriptor());
        }
        Set<Item> brewingInputs = new LinkedHashSet<>();
        Set<Item> brewingReagents = new LinkedHashSet<>();
        for (PotionMixData mix : recipes.potionMixes) {
            addRuntime(brewingInputs, mix.getInputId());
            addRuntime(brewingReagents, mix.getReagentId());
        }
        for (ContainerMixData mix : recipes.containerMixes) {
            addRuntime(brewingInputs, mix.getInputId());
            addRuntime(brewingReagents, mix.getReagentId());
        }
        Map<ResourceKey<RecipePropertySet>, RecipePropertySet> sets = new HashMap<>(FurnaceInputs.propertySets());
        // The three smithing sets are always put, even when empty, while the brewing sets below
        // are only added when they have at least one item.
        sets.put(RecipePropertySet.SMITHING_TEMPLATE, RecipePropertySet.create(templates));
        sets.put(RecipePropertySet.SMITHING_BASE, RecipePropertySet.create(bases));
        sets.put(RecipePropertySet.SMITHING_ADDITION, RecipePropertySet.create(additions));
        if (!brewingInputs.isEmpty()) {
            sets.put(RecipePropertySet.BREWING_INPUTS, RecipePropertySet.create(
                    List.of(net.minecraft.world.item.crafting.Ingredient.of(brewingInputs.stream()))));
        }
        if (!brewingReagents.isEmpty()) {
            sets.put(RecipePropertySet.BREWING_REAGENTS, RecipePropertySet.create(
                    List.of(net.minecraft.world.item.crafting.Ingredient.of(brewingReagents.stream()))));
        }
        return sets;
    }

    private void addIngredient(List<net.minecraft.world.item.crafting.Ingredient> list, ItemDescriptor descriptor) {
        Set<Item> items = javaItems(descriptor);
        if (!items.isEmpty()) list.add(net.minecraft.world.item.crafting.Ingredient.of(items.stream()));
    }

    /**
     * Bedrock potion and container mixes use numeric runtime ids, so the id is resolved to an item
     * definition through the session's item registry first; an id with no definition adds nothing.
     */
    private void addRuntime(Set<Item> out, int runtimeId) {
        org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition def =
                tracker.session.state(BedrockItemRegistry.class).definition(tracker.session, runtimeId);
        if (def == null) return;
        for (ItemMappings.JavaTarget target : ItemMappings.javaTargets(def.getIdentifier())) {
            out.add(target.item());
        }
    }

    /**
     * Only recipes whose input and result both map are kept. The counter only advances for kept
     * recipes, so keys run talrorix:stonecutter/0, /1, ... without gaps within one send.
     */
    private SelectableRecipe.SingleInputSet<StonecutterRecipe> stonecutter() {
        List<SelectableRecipe.SingleInputEntry<StonecutterRecipe>> list = new ArrayList<>();
        int index = 0;
        for (CraftingRecipes.StonecutterRecipe recipe : tracker.recipes.stonecutter) {
            Set<Item> inputs = javaItems(recipe.input().getDescriptor());
            // A recipe whose input maps to no Java item, or whose result is empty, is skipped and
            // does not use up a key number.
            if (inputs.isEmpty() || ItemTranslator.isEmpty(recipe.result())) continue;
            net.minecraft.world.item.crafting.Ingredient input = net.minecraft.world.item.crafting.Ingredient.of(inputs.stream());
            ItemStackTemplate result = template(recipe.result());
            var key = net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.RECIPE,
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("talrorix", "stonecutter/" + index++));
            StonecutterRecipe stonecutterRecipe = new StonecutterRecipe(
                    new net.minecraft.world.item.crafting.Recipe.CommonInfo(false), input, result);
            list.add(new SelectableRecipe.SingleInputEntry<>(
                    input,
                    new SelectableRecipe(new SlotDisplay.ItemStackSlotDisplay(result),
                            Optional.of(new RecipeHolder<>(key, stonecutterRecipe)))
            ));
        }
        return new SelectableRecipe.SingleInputSet<>(list);
    }

    /**
     * Handles a recipe-book click. It only acts on the 2x2 and 3x3 crafting stations, on the open
     * container id, and on an index that is valid in the last send.
     */
    void onPlaceRecipe(ServerboundPlaceRecipePacket packet) {
        MenuLayout layout = tracker.activeLayout();
        int size = layout.station == MenuLayout.Station.CRAFTING_2X2 ? 2
                : layout.station == MenuLayout.Station.CRAFTING_3X3 ? 3 : 0;
        int index = packet.recipe().index();
        if (size == 0 || packet.containerId() != tracker.activeJavaId()
                || index < 0 || index >= entries.size()) {
            return;
        }
        CraftingRecipeData recipe = entries.get(index);
        // First UI slot of the 2x2 or 3x3 crafting grid
        int first = size == 2 ? 28 : 32;
        List<ItemDescriptor> cells = new ArrayList<>();
        if (recipe instanceof ShapedRecipeData shaped) {
            if (shaped.getWidth() > size || shaped.getHeight() > size) return;
            // The shaped recipe is placed in the top-left corner of the grid; a 2 wide, 1 high
            // recipe in a 3x3 grid fills cells 0 and 1 from ingredients 0 and 1 (y * width + x),
            // and the other 7 cells stay null.
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    cells.add(x < shaped.getWidth() && y < shaped.getHeight()
                            ? shaped.getIngredients().get(y * shaped.getWidth() + x).getDescriptor()
                            : null);
                }
            }
        } else if (recipe instanceof ShapelessRecipeData shapeless) {
            // Each ingredient takes max(1, count) cells, so a count of 0 still takes one; counts 3
            // and 0 give 4 cells, which fits a 2x2 grid as [a, a, a, b]. The sum is checked after
            // each step, so a recipe needing more cells than the grid holds is dropped.
            long total = 0;
            for (ItemDescriptorWithCount d : shapeless.getIngredients()) {
                if (d.getDescriptor() == null || d.getDescriptor().getType() == ItemDescriptorType.INVALID) continue;
                total += Math.max(1, d.getCount());
                if (total > size * size) return;
            }
            for (ItemDescriptorWithCount d : shapeless.getIngredients()) {
                if (d.getDescriptor() == null || d.getDescriptor().getType() == ItemDescriptorType.INVALID) continue;
                for (int i = 0; i < Math.max(1, d.getCount()); i++) cells.add(d.getDescriptor());
            }
            while (cells.size() < size * size) cells.add(null);
        }
        // work holds the predicted content of each slot after the queued moves; item() prefers it
        // over the tracker, so later steps see the queued moves.
        Map<BSlot, ItemData> work = new HashMap<>();
        InventoryTracker.RequestBuilder request = tracker.request();
        for (int i = 0; i < size * size; i++) {
            BSlot grid = BSlot.ui(first + i);
            ItemData there = tracker.item(grid);
            // Items already in the grid are moved back to the inventory first; if one cannot be
            // fully placed, the method returns at once and nothing is sent.
            if (!ItemTranslator.isEmpty(there) && !returnToInventory(layout, grid, there, work, request)) return;
        }
        int[] sources = new int[cells.size()];
        Arrays.fill(sources, -1);
        int perCell = Integer.MAX_VALUE;
        boolean missing = false;
        // reserved counts how many cells already draw from each inventory slot. A slot holding 2
        // items can serve two cells of the same kind; a third such cell searches on to later
        // slots.
        Map<Integer, Integer> reserved = new HashMap<>();
        for (int c = 0; c < cells.size(); c++) {
            ItemDescriptor d = cells.get(c);
            if (d == null || d.getType() == ItemDescriptorType.INVALID) continue;
            int found = -1;
            for (int s = 0; s < 36 && found < 0; s++) {
                ItemData item = item(work, BSlot.inventory(s));
                int left = ItemTranslator.isEmpty(item) ? 0 : item.getCount() - reserved.getOrDefault(s, 0);
                if (left > 0 && tracker.recipes.matches(d, item)) found = s;
            }
            if (found < 0) {
                missing = true;
                break;
            }
            sources[c] = found;
            reserved.merge(found, 1, Integer::sum);
        }
        // If any cell has no source, no items are placed: the ghost recipe is shown instead, and
        // the queued moves of grid items back to the inventory are still submitted.
        if (missing) {
            RecipeDisplay display = displays.get(recipe);
            if (display != null) {
                tracker.session.sendJava(new ClientboundPlaceGhostRecipePacket(packet.containerId(), display));
            }
            if (!request.isEmpty() && !tracker.submit(request)) tracker.resync();
            return;
        }
        // With useMaxItems, each cell gets as many items as the scarcest ingredient allows: 20
        // planks spread over 4 cells give 20 / 4 = 5 per cell, capped by the stack size. Otherwise
        // each cell gets one item.
        if (packet.useMaxItems()) {
            for (int c = 0; c < cells.size(); c++) {
                if (sources[c] < 0) continue;
                ItemData item = item(work, BSlot.inventory(sources[c]));
                perCell = Math.min(perCell, Math.min(ItemTranslator.maxStack(tracker.session, item),
                        total(work, item) / Math.max(1, countUses(sources, cells, item, work))));
            }
            perCell = Math.max(1, perCell);
        } else {
            perCell = 1;
        }
        for (int c = 0; c < cells.size(); c++) {
            if (sources[c] < 0) continue;
            int need = perCell;
            MenuLayout.Spec cell = new MenuLayout.Spec(BSlot.ui(first + c),
                    ContainerSlotType.CRAFTING_INPUT, first + c, MenuLayout.Kind.INPUT);
            // A cell may be filled from several slots, but a slot is only used when its item
            // matches the cell's descriptor and, once the cell holds something, is the same item,
            // so stacks are not mixed in one cell.
            for (int s = 0; s < 36 && need > 0; s++) {
                BSlot from = BSlot.inventory(s);
                ItemData item = item(work, from);
                if (ItemTranslator.isEmpty(item) || !tracker.recipes.matches(cells.get(c), item)) continue;
                ItemData placed = item(work, cell.slot());
                if (!ItemTranslator.isEmpty(placed) && !ItemTranslator.sameItem(placed, item)) continue;
                int n = Math.min(need, item.getCount());
                request.place(n, layout.spec(layout.javaSlot(from)), cell);
                work.put(from, ItemTranslator.withCount(item, item.getCount() - n));
                // The predicted cell count is what is already placed plus n, so the same-item
                // check above sees earlier moves into this cell.
                work.put(cell.slot(), ItemTranslator.withCount(item, (ItemTranslator.isEmpty(placed) ? 0 : placed.getCount()) + n));
                need -= n;
            }
        }
        // If the tracker rejects the request, the client inventory is resynced.
        if (!tracker.submit(request)) tracker.resync();
        DebugStats.inc("inventory.recipeBookFills");
    }

    /**
     * Counts the cells whose chosen source slot holds the same item as the given one, i.e. how
     * many cells share that item's supply.
     */
    private int countUses(int[] sources, List<ItemDescriptor> cells, ItemData item, Map<BSlot, ItemData> work) {
        int uses = 0;
        for (int c = 0; c < cells.size(); c++) {
            if (sources[c] >= 0 && ItemTranslator.sameItem(item(work, BSlot.inventory(sources[c])), item)) uses++;
        }
        return uses;
    }

    /**
     * Sums the predicted count of the given item over all 36 inventory slots, including items just
     * moved back from the grid.
     */
    private int total(Map<BSlot, ItemData> work, ItemData kind) {
        int sum = 0;
        for (int s = 0; s < 36; s++) {
            ItemData item = item(work, BSlot.inventory(s));
            if (!ItemTranslator.isEmpty(item) && ItemTranslator.sameItem(item, kind)) sum += item.getCount();
        }
        return sum;
    }

    private ItemData item(Map<BSlot, ItemData> work, BSlot slot) {
        ItemData item = work.get(slot);
        return item != null ? item : tracker.item(slot);
    }

    /**
     * Moves one grid stack back into the inventory with queued moves and returns whether all of it
     * fit; the grid slot is marked empty in work either way.
     */
    private boolean returnToInventory(MenuLayout layout, BSlot grid, ItemData item, Map<BSlot, ItemData> work,
                                      InventoryTracker.RequestBuilder request) {
        int left = item.getCount();
        int max = ItemTranslator.maxStack(tracker.session, item);
        MenuLayout.Spec from = new MenuLayout.Spec(grid, ContainerSlotType.CRAFTING_INPUT,
                grid.slot(), MenuLayout.Kind.INPUT);
        // The first pass only tops up partial stacks of the same item; the second pass only uses
        // empty slots. For 40 items with a stack size of 64 and a slot holding 50, the first pass
        // moves 14, and the second moves the remaining 26 to the first empty slot.
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int s = 0; s < 36 && left > 0; s++) {
                BSlot to = BSlot.inventory(s);
                ItemData there = item(work, to);
                int n;
                if (pass == 0 && !ItemTranslator.isEmpty(there)
                        && ItemTranslator.sameItem(there, item) && there.getCount() < max) {
                    n = Math.min(left, max - there.getCount());
                    work.put(to, ItemTranslator.withCount(there, there.getCount() + n));
                } else if (pass != 1 || !ItemTranslator.isEmpty(there)) {
                    continue;
                } else {
                    n = Math.min(left, max);
                    work.put(to, ItemTranslator.withCount(item, n));
                }
                request.place(n, from, layout.spec(layout.javaSlot(to)));
                left -= n;
            }
        }
        work.put(grid, ItemData.AIR);
        return left == 0;
    }
}
