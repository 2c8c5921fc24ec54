/*
 * Works out what each interactive block container would produce from the Bedrock items the tracker
 * holds, and turns Java screen actions back into Bedrock item-stack requests. `plan` reads the
 * tracked UI slots, picks a per-station planner and returns a `CraftPlan` with the expected output
 * and a factory for the request actions. `outputFor` and `refreshOutput` convert that output to a
 * Java stack and send it to the output slot. Per-container state on the tracker's `OpenContainer`
 * is rewritten by both the planners and the event handlers: stonecutter selection, anvil name and
 * cost, loom patterns, enchanting options and beacon effects. Enchanting and beacon payment build
 * and submit their requests directly, without a plan.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.item.ItemMappings;
import dev.talrorix.translate.item.ItemTranslator;
import dev.talrorix.translate.world.BlockTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BannerPatternTags;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.entity.BannerPattern;

import org.cloudburstmc.nbt.NbtList;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.EnchantData;
import org.cloudburstmc.protocol.bedrock.data.inventory.EnchantOptionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.SmithingTransformRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.SmithingTrimRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.TextProcessingEventOrigin;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.BeaconPaymentAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftGrindstoneAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftLoomAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftRecipeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftRecipeOptionalAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftResultsDeprecatedAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundStonecutterSetRecipePacket;
import org.cloudburstmc.protocol.bedrock.packet.TrimDataPacket;

/// Computes the output for the interactive block containers the player has open.
///
/// Each method [plan] interprets one container's inputs and decides what (if
/// anything) lands in its output slot. The [CraftPlan] describes the request that
/// taking the output makes, and the computed [ItemData] is mirrored to the Java
/// output slot.
final class Workstations {

    /// What removing the output would request.
    record CraftPlan(
            ItemData output,
            int maxTimes,
            IntFunction<List<ItemStackRequestAction>> heads,
            List<Consume> consumes,
            Map<BSlot, ItemData> remainders,
            String[] filters,
            TextProcessingEventOrigin origin,
            List<ItemData> extras) {
        /**
         * Shorter form for stations with no extra results, where `extras` defaults to an immutable
         * empty list.
         */
        CraftPlan(
                ItemData output,
                int maxTimes,
                IntFunction<List<ItemStackRequestAction>> heads,
                List<Consume> consumes,
                Map<BSlot, ItemData> remainders,
                String[] filters,
                TextProcessingEventOrigin origin
        ) {
            this(output, maxTimes, heads, consumes, remainders, filters, origin, List.of());
        }
    }

    /// How many of the item in `slot` the craft consumes per unit.
    record Consume(MenuLayout.Spec slot, int perCraft) {}

    /// Bedrock identifiers of the blocks that count as beacon pyramid levels.
    static final Set<String> BEACON_BASE = Set.of(
            "minecraft:iron_block", "minecraft:gold_block",
            "minecraft:emerald_block", "minecraft:diamond_block", "minecraft:netherite_block");

    /**
     * Every planner reads through this: the tracked slot contents, the open container, the session
     * and the recipe tables.
     */
    private final InventoryTracker tracker;
    /**
     * Server catalogue mapping a Bedrock template item identifier to its pattern id. `onTrimData`
     * replaces it as a whole.
     */
    private final Map<String, String> trimPatterns = new HashMap<>();
    /**
     * Server catalogue mapping a Bedrock addition item identifier to its material id. It is filled
     * together with `trimPatterns`.
     */
    private final Map<String, String> trimMaterials = new HashMap<>();

    /**
     * Gives the value the Java beacon data slots take: the Java registry id plus one. A Bedrock id
     * with no mapping, or a path missing from the Java registry, gives 0, so registry id 0 is sent
     * as 1 and 0 stands for no effect.
     */
    private static int javaEffect(int bedrockId) {
        String path = ItemMappings.effect(bedrockId);
        if (path == null) return 0;
        return BuiltInRegistries.MOB_EFFECT.getOptional(Identifier.withDefaultNamespace(path))
                .map(e -> BuiltInRegistries.MOB_EFFECT.getId(e) + 1).orElse(0);
    }

    Workstations(InventoryTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Builds an input spec for a UI-container slot. The same index serves as both the `BSlot` and
     * the spec's own slot number.
     */
    private static MenuLayout.Spec ui(int slot, ContainerSlotType type) {
        return new MenuLayout.Spec(BSlot.ui(slot), type, slot, MenuLayout.Kind.INPUT);
    }

    /**
     * The current tracked Bedrock item in a UI-container slot.
     */
    private ItemData at(int uiSlot) {
        return tracker.item(BSlot.ui(uiSlot));
    }

    /**
     * Null means the station has no output to predict. The 2x2 grid gives nothing while the
     * creative screen is shown. The grid starts at UI slot 28 for 2x2 and 32 for 3x3. Merchant
     * output comes from `TradeOffers`.
     */
    CraftPlan plan(MenuLayout layout) {
        return switch (layout.station) {
            case CRAFTING_2X2 -> tracker.creativeScreen ? null : gridPlan(28, 2);
            case CRAFTING_3X3 -> gridPlan(32, 3);
            case STONECUTTER -> stonecutterPlan();
            case SMITHING -> smithingPlan();
            case ANVIL -> anvilPlan();
            case GRINDSTONE -> grindstonePlan();
            case LOOM -> loomPlan();
            case CARTOGRAPHY -> cartographyPlan();
            case MERCHANT -> TradeOffers.plan(tracker);
            default -> null;
        };
    }

    /**
     * Reads size*size consecutive UI slots starting at `first`, so a 3x3 grid reads slots 32 to
     * 40. It then asks the recipe table for a match, and no match means no output.
     */
    private CraftPlan gridPlan(int first, int size) {
        ItemData[] grid = new ItemData[size * size];
        for (int i = 0; i < grid.length; i++) grid[i] = at(first + i);
        var match = tracker.recipes.match(grid, size);
        if (match == null) return null;

        List<Consume> consumes = new ArrayList<>();
        Map<BSlot, ItemData> remainders = new HashMap<>();
        // Extra results are looked up only for recipes that are not multi recipes.
        List<ItemData> extras = match.multi() ? List.of() : tracker.recipes.extraResults(match.netId());
        // `max` starts at 64 and drops to the number of whole crafts each consumed slot can pay
        // for. A slot holding 10 items with 3 consumed per craft allows 3.
        int max = 64;
        boolean hasRemainder = false;
        for (int i = 0; i < grid.length; i++) {
            if (match.consumed()[i] > 0) {
                consumes.add(new Consume(ui(first + i, ContainerSlotType.CRAFTING_INPUT), match.consumed()[i]));
                max = Math.min(max, grid[i].getCount() / match.consumed()[i]);
                if (!ItemTranslator.isEmpty(match.remainders()[i])) {
                    // A remainder is recorded per slot only when there are no extra results.
                    // `hasRemainder` is set either way, so the craft is still limited to one.
                    if (extras.isEmpty()) remainders.put(BSlot.ui(first + i), match.remainders()[i]);
                    hasRemainder = true;
                }
            }
        }
        // Recipes with remainders, multi recipes and extra results craft one at a time.
        if (hasRemainder || match.multi() || !extras.isEmpty()) max = Math.min(max, 1);
        ItemData output = match.output();
        int netId = match.netId();
        // `results` holds the main output first, followed by each extra in the order
        // `extraResults` returned them.
        ItemData[] results = new ItemData[1 + extras.size()];
        results[0] = output;
        for (int i = 0; i < extras.size(); i++) results[i + 1] = extras.get(i);

        // `Math.max(1, max)` keeps `maxTimes` at 1 or more even when a slot cannot pay for a whole
        // craft. The action factory clones `results` on each call, so every request gets its own
        // array.
        return new CraftPlan(
                output,
                Math.max(1, max),
                repeats -> List.of(
                        new CraftRecipeAction(netId, repeats),
                        new CraftResultsDeprecatedAction(results.clone(), repeats)),
                consumes,
                remainders,
                new String[0],
                null,
                extras);
    }

    /**
     * The input is UI slot 3. The selection stored on the `OpenContainer` is an index into the
     * recipes listed for the current input.
     */
    private CraftPlan stonecutterPlan() {
        OpenContainer open = tracker.open;
        ItemData input = at(3);

        // A changed input clears the selection.
        if (open == null) return null;
        // The input is identified only by its Bedrock identifier. Null stands for an empty slot,
        // so emptying the slot also counts as a change and resets the selection.
        String inputId = ItemTranslator.isEmpty(input) ? null : input.getDefinition().getIdentifier();
        if (!java.util.Objects.equals(inputId, open.stonecutterInput)) {
            open.stonecutterInput = inputId;
            open.stonecutterSelection = -1;
        }
        if (inputId == null) return null;

        List<CraftingRecipes.StonecutterRecipe> options = tracker.recipes.stonecutterFor(input);
        // A selection of -1 (none) or one past the end of the recipe list gives no output.
        if (open.stonecutterSelection < 0 || open.stonecutterSelection >= options.size()) return null;

        CraftingRecipes.StonecutterRecipe recipe = options.get(open.stonecutterSelection);
        // `per` is at least 1, so the division below never divides by zero. `maxTimes` is the
        // number of whole cuts the stack pays for: 5 items at 2 per cut gives 2.
        int per = Math.max(1, recipe.input().getCount());
        ItemData output = recipe.result();
        return new CraftPlan(
                output,
                input.getCount() / per,
                repeats -> List.of(
                        new CraftRecipeAction(recipe.netId(), repeats),
                        new CraftResultsDeprecatedAction(new ItemData[]{output}, repeats)),
                List.of(new Consume(ui(3, ContainerSlotType.STONECUTTER_INPUT), per)),
                Map.of(),
                new String[0],
                null);
    }

    /**
     * Slots are 51 for the base, 52 for the addition and 53 for the template. Transform recipes
     * are tried before trim recipes, and the first match wins. The template may be empty; a
     * transform recipe with no template descriptor skips the template check.
     */
    private CraftPlan smithingPlan() {
        ItemData template = at(53);
        ItemData base = at(51);
        ItemData addition = at(52);
        if (ItemTranslator.isEmpty(base) || ItemTranslator.isEmpty(addition)) return null;

        for (SmithingTransformRecipeData r : tracker.recipes.smithingTransform) {
            if (r.getTemplate() != null
                    && !tracker.recipes.matches(r.getTemplate().getDescriptor(), template)) continue;
            if (!tracker.recipes.matches(r.getBase().getDescriptor(), base)
                    || !tracker.recipes.matches(r.getAddition().getDescriptor(), addition)) continue;
            // The transform result takes the base item's whole NBT tag, so data stored there, such
            // as enchantments and names, carries over. The count stays that of the recipe result.
            ItemData output = r.getResult().toBuilder()
                    .count(r.getResult().getCount()).tag(base.getTag()).build();
            return smithing(r.getNetId(), output, template);
        }
        for (SmithingTrimRecipeData r : tracker.recipes.smithingTrim) {
            if (!tracker.recipes.matches(r.getTemplate().getDescriptor(), template)
                    || !tracker.recipes.matches(r.getBase().getDescriptor(), base)
                    || !tracker.recipes.matches(r.getAddition().getDescriptor(), addition)) continue;
            // A trim recipe also needs a known material and pattern. If either cannot be found,
            // the next trim recipe is tried.
            String material = trimMaterial(addition);
            String pattern = trimPattern(template);
            if (material == null || pattern == null) continue;

            // The trim is written as a `Trim` compound on a copy of the base tag, replacing any
            // `Trim` already there.
            NbtMapBuilder tag = base.getTag() == null ? NbtMap.builder() : base.getTag().toBuilder();
            tag.putCompound("Trim", NbtMap.builder()
                    .putString("Material", material).putString("Pattern", pattern).build());
            // The output is one base item with net id 0 and the updated tag.
            ItemData output = ItemTranslator.withNetId(ItemTranslator.withCount(base, 1), 0).toBuilder()
                    .tag(tag.build()).build();
            return smithing(r.getNetId(), output, template);
        }
        return null;
    }

    /**
     * The base and the addition are consumed one each, and the template only when one is present.
     * A smithing output is always taken one at a time.
     */
    private CraftPlan smithing(int netId, ItemData output, ItemData template) {
        List<Consume> consumes = new ArrayList<>();
        consumes.add(new Consume(ui(51, ContainerSlotType.SMITHING_TABLE_INPUT), 1));
        consumes.add(new Consume(ui(52, ContainerSlotType.SMITHING_TABLE_MATERIAL), 1));
        if (!ItemTranslator.isEmpty(template)) {
            consumes.add(new Consume(ui(53, ContainerSlotType.SMITHING_TABLE_TEMPLATE), 1));
        }

        return new CraftPlan(
                output,
                1,
                repeats -> List.of(
                        new CraftRecipeAction(netId, repeats),
                        new CraftResultsDeprecatedAction(new ItemData[]{output}, repeats)),
                consumes,
                Map.of(),
                new String[0],
                null);
    }

    /**
     * Both catalogues are emptied before being filled, so entries missing from the new packet are
     * dropped. A name repeated within the packet keeps its last id.
     */
    void onTrimData(TrimDataPacket packet) {
        trimPatterns.clear();
        trimMaterials.clear();
        for (var pattern : packet.getPatterns()) {
            trimPatterns.put(pattern.getItemName(), pattern.getPatternId());
        }
        for (var material : packet.getMaterials()) {
            trimMaterials.put(material.getItemName(), material.getMaterialId());
        }
        DebugStats.note("inventory.trimData",
                trimPatterns.size() + " patterns, " + trimMaterials.size() + " materials");
    }

    /// The trim material a smithing addition applies: the server's catalogue first,
    /// then the Java item's trim material, then a name derived from the item id.
    String trimMaterial(ItemData addition) {
        String fromServer = trimMaterials.get(addition.getDefinition().getIdentifier());
        if (fromServer != null) return fromServer;
        // The Java fallback converts the addition and reads its trim-material component. A holder
        // with no key gives null rather than falling through to the name rule below.
        ItemStack javaAddition = ItemTranslator.toJava(tracker.session, addition);
        var provides = javaAddition.get(DataComponents.PROVIDES_TRIM_MATERIAL);
        if (provides != null) {
            return provides.unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
        }
        String id = addition.getDefinition().getIdentifier();
        // As a last resort, strips the namespace and the `_ingot` or `_crystals` text.
        // `minecraft:copper_ingot` becomes `copper`.
        return id.substring(id.indexOf(':') + 1).replace("_ingot", "").replace("_crystals", "");
    }

    /// The template half of [#trimMaterial].
    String trimPattern(ItemData template) {
        if (ItemTranslator.isEmpty(template)) return null;
        String id = template.getDefinition().getIdentifier();
        // The catalogue is keyed by the template item; otherwise the pattern is
        // derived from the template's id.
        String fromServer = trimPatterns.get(id);
        if (fromServer != null) return fromServer;
        String path = id.substring(id.indexOf(':') + 1);
        // `end > 0` needs at least one character before `_armor_trim`, and an id without it gives
        // null. The path `sentry_armor_trim_smithing_template` gives `sentry`.
        int end = path.indexOf("_armor_trim");
        return end > 0 ? path.substring(0, end) : null;
    }

    /**
     * The input is slot 1 and the material slot 2. The computed cost is stored on the
     * `OpenContainer` even when there is no output, so `refreshOutput` can still show it; no
     * result stores 0.
     */
    private CraftPlan anvilPlan() {
        OpenContainer open = tracker.open;
        ItemData input = at(1);
        ItemData material = at(2);
        if (open == null || ItemTranslator.isEmpty(input)) return null;

        AnvilResult r = anvil(input, material, open.anvilName);
        open.anvilCost = r == null ? 0 : r.cost;
        // A too-expensive result carries AIR. It ends here as no output, with its cost already
        // stored.
        if (r == null || ItemTranslator.isEmpty(r.result)) return null;

        List<Consume> consumes = new ArrayList<>();
        // The whole input stack is consumed. The material uses the repair units spent, or the
        // whole material stack when no repair took place.
        consumes.add(new Consume(ui(1, ContainerSlotType.ANVIL_INPUT), input.getCount()));
        if (!ItemTranslator.isEmpty(material)) {
            consumes.add(new Consume(ui(2, ContainerSlotType.ANVIL_MATERIAL),
                    r.materialUsed > 0 ? r.materialUsed : material.getCount()));
        }
        // The new name goes out as a text filter only when a rename happened. The request then
        // uses the anvil text origin. The action factory ignores `repeats` and always asks for one
        // result.
        String[] filters = r.renamed ? new String[]{open.anvilName} : new String[0];
        ItemData output = r.result;

        return new CraftPlan(
                output,
                1,
                repeats -> List.of(
                        new CraftRecipeOptionalAction(0, 0),
                        new CraftResultsDeprecatedAction(new ItemData[]{output}, 1)),
                consumes,
                Map.of(),
                filters,
                r.renamed ? TextProcessingEventOrigin.ANVIL_TEXT : null);
    }

    /// The outcome of combining an anvil's two inputs.
    record AnvilResult(ItemData result, int cost, int materialUsed, boolean renamed) {}

    /// Looks up the Bedrock block identifier at a position, or null if unknown.
    @FunctionalInterface
    interface BlockNames {
        String at(int x, int y, int z);
    }

    /// Combines the anvil's input with its material and applies the rename.
    /// Null when nothing would change.
    AnvilResult anvil(ItemData input, ItemData material, String name) {
        // Both inputs are converted to Java only to ask for the maximum durability and whether the
        // material repairs the input. The rest of the calculation reads and writes the Bedrock
        // NBT.
        ItemStack javaInput = ItemTranslator.toJava(tracker.session, input);
        ItemStack javaMaterial = ItemTranslator.toJava(tracker.session, material);
        int maxDamage = javaInput.getMaxDamage();
        int damage = intTag(input, "Damage");
        Map<Integer, Integer> enchants = enchantments(input);
        // `anvilCost` is the prior-work penalty: the `RepairCost` tags of both items added
        // together, with 0 where a tag is absent.
        int anvilCost = intTag(input, "RepairCost")
                + (ItemTranslator.isEmpty(material) ? 0 : intTag(material, "RepairCost"));
        int actionCost = 0;
        int materialUsed = 0;
        boolean changed = false;
        if (!ItemTranslator.isEmpty(material)) {
            // This is the repair path: the input has durability and the material is a valid repair
            // item for it.
            if (maxDamage > 0 && javaInput.isValidRepairItem(javaMaterial)) {
                // Each unit of repair material mends up to a quarter of the durability.
                int delta = Math.min(damage, maxDamage / 4);
                // An undamaged input gives a delta of 0, and then no result at all.
                if (delta <= 0) return null;
                // Each step spends one material unit and adds 1 to the cost. With a maximum of 100
                // and damage 60 the deltas are 25, 25 and 10, so three units are used if the stack
                // holds three.
                while (delta > 0 && materialUsed < material.getCount()) {
                    damage -= delta;
                    actionCost++;
                    materialUsed++;
                    delta = Math.min(damage, maxDamage / 4);
                }
                changed = true;
            } else {
                boolean book = material.getDefinition().getIdentifier().equals("minecraft:enchanted_book")
                        && !enchantments(material).isEmpty();
                boolean sameItem = input.getDefinition().getIdentifier()
                        .equals(material.getDefinition().getIdentifier());
                // Outside repair, only an enchanted book that carries enchantments, or a second
                // copy of the same damageable item, can be combined.
                if (!book && (!sameItem || maxDamage <= 0)) return null;
                if (maxDamage > 0 && !book) {
                    // Merging two of the same item adds a 12% durability bonus.
                    int durability = maxDamage - damage + (maxDamage - intTag(material, "Damage"))
                            + maxDamage * 12 / 100;
                    durability = Math.min(durability, maxDamage);
                    if (durability > maxDamage - damage) {
                        damage = maxDamage - durability;
                        actionCost += 2;
                        changed = true;
                    }
                }
                boolean compatibleAny = false;
                boolean incompatibleAny = false;
                // With no bound registry, every enchantment on the material is skipped.
                java.util.Optional<Registry<Enchantment>> registry = registry();
                for (var e : enchantments(material).entrySet()) {
                    Holder<Enchantment> holder = registry.flatMap(r -> enchantment(r, e.getKey())).orElse(null);
                    if (holder == null) continue;
                    // Any enchantment fits an enchanted book input; for any other input Java's
                    // `canEnchant` decides.
                    boolean compatible = holder.value().canEnchant(javaInput)
                            || input.getDefinition().getIdentifier().equals("minecraft:enchanted_book");
                    // Each conflicting enchantment already on the input adds 1 to the cost and
                    // marks the new one incompatible. The cost is kept even though the new
                    // enchantment is then skipped.
                    for (Integer otherId : enchants.keySet()) {
                        Holder<Enchantment> other = registry.flatMap(r -> enchantment(r, otherId)).orElse(null);
                        if (other != null && !other.equals(holder) && !Enchantment.areCompatible(holder, other)) {
                            compatible = false;
                            actionCost++;
                        }
                    }
                    if (!compatible) {
                        incompatibleAny = true;
                        continue;
                    }
                    compatibleAny = true;
                    int level = e.getValue();
                    int levelCost = level;
                    Integer existing = enchants.get(e.getKey());
                    if (existing != null) {
                        // A lower level than the existing one is skipped, and so is an equal level
                        // already at maximum. An equal level below maximum goes up by one, and
                        // only the levels gained are charged. Existing 2 plus 2 becomes 3 at a
                        // level cost of 1; existing 1 plus 3 becomes 3 at a level cost of 2.
                        if (existing > level || existing == level && level == holder.value().getMaxLevel()) {
                            incompatibleAny = true;
                            continue;
                        }
                        if (existing == level) level++;
                        levelCost = level - existing;
                    }
                    // The charge per level is the enchantment's anvil cost, halved for books but
                    // never below 1. An anvil cost of 4 from a book charges 2 per level.
                    int rarity = holder.value().getAnvilCost();
                    if (book) rarity = Math.max(1, rarity / 2);
                    enchants.put(e.getKey(), level);
                    actionCost += rarity * levelCost;
                    // A stacked input sets the action cost to 40 after each enchantment applied.
                    if (input.getCount() > 1) actionCost = 40;
                    changed = true;
                }
                // An input without durability whose material enchantments were all rejected gives
                // no result.
                if (maxDamage <= 0 && incompatibleAny && !compatibleAny) return null;
            }
        }

        boolean renamed = false;
        // The current custom name is `display.Name` in the Bedrock tag. Without one, the Java
        // hover name is used for the comparison, so typing the item's default name is not a
        // rename.
        String currentName = input.getTag() == null ? null
                : input.getTag().getCompound("display", NbtMap.EMPTY).getString("Name", null);
        // A null or blank name never counts as a rename.
        if (name != null && !name.isBlank() && !name.equals(currentName == null ? defaultName(input) : currentName)) {
            renamed = true;
            actionCost++;
        }
        int cost = actionCost + anvilCost;
        // With nothing changed and no rename there is no result. A total cost of 0 or less also
        // gives none.
        if (!changed && !renamed) return null;
        if (cost <= 0) return null;
        // A rename on its own is capped just below the "too expensive" limit.
        if (renamed && actionCost == 1 && cost >= 40) cost = 39;
        // At 40 or more outside creative mode the result is AIR with the cost kept. The planner
        // reads this as no output but still shows the cost.
        if (cost >= 40 && !tracker.creativeMode()) return new AnvilResult(ItemData.AIR, cost, materialUsed, renamed);

        // The new `RepairCost` is the larger of the two prior costs, doubled plus one, so 3
        // becomes 7. A pure rename, with an action cost of exactly 1, keeps it undoubled.
        int newRepairCost = Math.max(intTag(input, "RepairCost"),
                ItemTranslator.isEmpty(material) ? 0 : intTag(material, "RepairCost"));
        if (!renamed || actionCost != 1) newRepairCost = newRepairCost * 2 + 1;
        NbtMapBuilder tag = input.getTag() == null ? NbtMap.builder() : input.getTag().toBuilder();
        // Damage 0 removes the tag rather than writing a zero.
        if (damage > 0) tag.putInt("Damage", damage); else tag.remove("Damage");
        putEnchantments(tag, enchants);
        if (renamed) {
            NbtMapBuilder display = (input.getTag() == null ? NbtMap.EMPTY
                    : input.getTag().getCompound("display", NbtMap.EMPTY)).toBuilder();
            display.putString("Name", name);
            tag.putCompound("display", display.build());
        }
        tag.putInt("RepairCost", newRepairCost);
        // The net id is cleared so the result is a new stack. Its count and item stay those of the
        // input.
        ItemData result = input.toBuilder().tag(tag.build()).usingNetId(false).netId(0).build();
        return new AnvilResult(result, cost, materialUsed, renamed);
    }

    /**
     * The name the Java client would show for the converted input.
     */
    private String defaultName(ItemData input) {
        return ItemTranslator.toJava(tracker.session, input).getHoverName().getString();
    }

    /// The beacon's pyramid level: how many complete 3x3, 5x5, 7x7 and 9x9 rings
    /// of beacon-base blocks sit below it. An unknown block ends the climb.
    static int pyramidLevels(int bx, int by, int bz, BlockNames names) {
        // Tier t checks the (2t+1)x(2t+1) square t blocks below the beacon. The first missing or
        // non-base block returns the tiers already completed, so full 3x3 and 5x5 layers with a
        // gap in the 7x7 give 2.
        int levels = 0;
        for (int tier = 1; tier <= 4; tier++) {
            for (int x = -tier; x <= tier; x++) {
                for (int z = -tier; z <= tier; z++) {
                    String name = names.at(bx + x, by - tier, bz + z);
                    if (name == null || !BEACON_BASE.contains(name)) return levels;
                }
            }
            levels = tier;
        }
        return levels;
    }

    /**
     * The inputs are slots 16 and 17. Either may be empty, but any stack of more than one item
     * gives no output.
     */
    private CraftPlan grindstonePlan() {
        ItemData first = at(16);
        ItemData second = at(17);
        if (ItemTranslator.isEmpty(first) && ItemTranslator.isEmpty(second)) return null;
        if (!ItemTranslator.isEmpty(first) && first.getCount() > 1
                || !ItemTranslator.isEmpty(second) && second.getCount() > 1) return null;

        // Start from whichever slot holds an item.
        ItemData base = ItemTranslator.isEmpty(first) ? second : first;
        Map<Integer, Integer> enchants = enchantments(base);
        int damage = intTag(base, "Damage");
        if (!ItemTranslator.isEmpty(first) && !ItemTranslator.isEmpty(second)) {
            // Two items must share an identifier and the same `getDamage` value, and must be
            // damageable. The second item's enchantments only fill in ids the first lacks, so the
            // first item's levels win.
            if (!first.getDefinition().getIdentifier().equals(second.getDefinition().getIdentifier())
                    || first.getDamage() != second.getDamage()) return null;
            int max = ItemTranslator.toJava(tracker.session, first).getMaxDamage();
            if (max <= 0) return null;
            enchantments(second).forEach(enchants::putIfAbsent);
            // The merged durability gets a 5% bonus. With a maximum of 100 and damages 30 and 40:
            // 70 + 60 + 5 = 135, so damage clamps to 0.
            int durability = max - intTag(first, "Damage") + (max - intTag(second, "Damage")) + max * 5 / 100;
            damage = Math.max(0, max - durability);
        }

        int xp = 0;
        java.util.Optional<Registry<Enchantment>> registry = registry();
        Map<Integer, Integer> kept = new java.util.LinkedHashMap<>();
        // Curses stay on the item. Every other resolved enchantment is stripped and adds its
        // minimum enchanting cost at that level to `xp`. Enchantments the registry cannot resolve
        // are dropped with no xp.
        for (var e : enchants.entrySet()) {
            Holder<Enchantment> h = registry.flatMap(r -> enchantment(r, e.getKey())).orElse(null);
            if (h != null && isCurse(h)) kept.put(e.getKey(), e.getValue());
            else if (h != null) xp += h.value().getMinCost(e.getValue());
        }
        // A single item with nothing to strip gives no result.
        boolean single = ItemTranslator.isEmpty(first) || ItemTranslator.isEmpty(second);
        if (single && kept.size() == enchants.size()) return null;

        // `RepairCost` is cleared along with the stripped enchantments. An empty tag is stored as
        // null on the result.
        NbtMapBuilder tag = base.getTag() == null ? NbtMap.builder() : base.getTag().toBuilder();
        putEnchantments(tag, kept);
        if (damage > 0) tag.putInt("Damage", damage); else tag.remove("Damage");
        tag.remove("RepairCost");

        ItemData result = base.toBuilder().count(1)
                .tag(tag.isEmpty() ? null : tag.build()).usingNetId(false).netId(0).build();
        // An enchanted book left with no enchantments becomes a plain book.
        if (base.getDefinition().getIdentifier().equals("minecraft:enchanted_book") && kept.isEmpty()) {
            ItemData book = SpecialRecipes.item(tracker, "minecraft:book", 0, 1);
            if (book != null) result = book;
        }
        // The reward is half the xp, rounded up: 7 gives 4, and 0 stays 0.
        int reward = xp == 0 ? 0 : (int) Math.ceil(xp / 2.0);

        List<Consume> consumes = new ArrayList<>();
        if (!ItemTranslator.isEmpty(first)) consumes.add(new Consume(ui(16, ContainerSlotType.GRINDSTONE_INPUT), 1));
        if (!ItemTranslator.isEmpty(second)) consumes.add(new Consume(ui(17, ContainerSlotType.GRINDSTONE_ADDITIONAL), 1));

        ItemData output = result;
        return new CraftPlan(output, 1, repeats -> List.of(
                new CraftGrindstoneAction(0, 1, reward),
                new CraftResultsDeprecatedAction(new ItemData[]{output}, 1)), consumes, Map.of(), new String[0], null);
    }

    /**
     * The curse tag is checked first. Otherwise any key whose path contains "curse" counts, so an
     * untagged curse is still kept.
     */
    private boolean isCurse(Holder<Enchantment> h) {
        if (h.is(EnchantmentTags.CURSE)) return true;
        return h.unwrapKey().map(k -> k.identifier().getPath().contains("curse")).orElse(false);
    }

    /**
     * The slots are 9 for the banner, 10 for the dye and 11 for the pattern item. The pattern code
     * for the current selection is stored on the `OpenContainer` before the dye is checked.
     */
    private CraftPlan loomPlan() {
        OpenContainer open = tracker.open;
        if (open == null) return null;
        ItemData banner = at(9);
        ItemData dye = at(10);

        Holder<BannerPattern> selected = loomSelection(open, banner, dye);
        String path = selected == null ? null
                : selected.unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
        open.loomPatternCode = path == null ? null : ItemMappings.bannerPatternCode(path);
        if (open.loomPatternCode == null) return null;
        int color = dyeColor(dye);
        if (color < 0) return null;

        // The new layer goes after the banner's existing `Patterns` entries, with the dye index as
        // its colour.
        NbtMapBuilder tag = banner.getTag() == null ? NbtMap.builder() : banner.getTag().toBuilder();
        List<NbtMap> patterns = new ArrayList<>(banner.getTag() == null ? List.of()
                : banner.getTag().getList("Patterns", NbtType.COMPOUND, List.of()));
        patterns.add(NbtMap.builder().putString("Pattern", open.loomPatternCode).putInt("Color", color).build());
        tag.putList("Patterns", NbtType.COMPOUND, patterns);
        ItemData output = banner.toBuilder().count(1).tag(tag.build()).usingNetId(false).netId(0).build();

        // The code is copied to a local so the request keeps the value chosen now, even if the
        // container's field changes before the output is taken.
        String code = open.loomPatternCode;
        List<Consume> consumes = List.of(
                new Consume(ui(9, ContainerSlotType.LOOM_INPUT), 1),
                new Consume(ui(10, ContainerSlotType.LOOM_DYE), 1));
        return new CraftPlan(output, 1, repeats -> List.of(
                new CraftLoomAction(code, 1),
                new CraftResultsDeprecatedAction(new ItemData[]{output}, 1)), consumes, Map.of(), new String[0], null);
    }

    /// The dye's colour index; negative when the item is no dye.
    private int dyeColor(ItemData dye) {
        return SpecialRecipes.dyeIndex(dye);
    }

    /**
     * The map is slot 12 and the extra item slot 13. Four fixed pairs are recognised, and any
     * other pair gives no output.
     */
    private CraftPlan cartographyPlan() {
        ItemData map = at(12);
        ItemData extra = at(13);
        if (ItemTranslator.isEmpty(map) || ItemTranslator.isEmpty(extra)) return null;
        String mapId = map.getDefinition().getIdentifier();
        String extraId = extra.getDefinition().getIdentifier();

        ItemData output;
        java.util.UUID recipe;
        if (mapId.equals("minecraft:filled_map") && extraId.equals("minecraft:paper")) {
            // `map_scale` counts as 0 when absent or not numeric. A scale of 4 or more gives no
            // output.
            int scale = map.getTag() != null && map.getTag().get("map_scale") instanceof Number n ? n.intValue() : 0;
            if (scale >= 4) return null;
            output = ItemTranslator.withNetId(ItemTranslator.withCount(map, 1), 0);
            recipe = CraftingRecipes.MAP_EXTENDING;
        } else if (mapId.equals("minecraft:filled_map") && extraId.equals("minecraft:empty_map")) {
            // Cloning gives two copies of the filled map.
            output = ItemTranslator.withNetId(ItemTranslator.withCount(map, 2), 0);
            recipe = CraftingRecipes.MAP_CLONING;
        } else if (mapId.equals("minecraft:filled_map") && extraId.equals("minecraft:glass_pane")) {
            output = ItemTranslator.withNetId(ItemTranslator.withCount(map, 1), 0);
            recipe = CraftingRecipes.MAP_LOCKING;
        } else if (mapId.equals("minecraft:empty_map") && extraId.equals("minecraft:compass")) {
            // An empty map with a compass gives an empty-map item built by `SpecialRecipes`. If it
            // cannot be built there is no output.
            ItemData locator = SpecialRecipes.item(tracker, "minecraft:empty_map", 2, 1);
            if (locator == null) return null;
            output = locator;
            recipe = CraftingRecipes.MAP_UPGRADING;
        } else return null;

        // Each cartography result uses the multi-recipe net id registered for its recipe. With
        // none known there is no output.
        Integer netId = tracker.recipes.multiNetId(recipe);
        if (netId == null) return null;
        ItemData out = output;
        List<Consume> consumes = List.of(
                new Consume(ui(12, ContainerSlotType.CARTOGRAPHY_INPUT), 1),
                new Consume(ui(13, ContainerSlotType.CARTOGRAPHY_ADDITIONAL), 1));
        return new CraftPlan(out, 1, repeats -> List.of(
                new CraftRecipeOptionalAction(netId, 0),
                new CraftResultsDeprecatedAction(new ItemData[]{out}, 1)), consumes, Map.of(), new String[0], null);
    }

    /// The Java stack the output slot should show for `layout`, computed from the
    /// live inputs; empty when there is no result.
    ItemStack outputFor(MenuLayout layout) {
        CraftPlan plan = plan(layout);
        // The output goes through the tracker's local conversion to a Java stack.
        return plan == null ? ItemStack.EMPTY : tracker.localJava(plan.output());
    }

    /// Recompute and re-show the open container's output after something it
    /// depends on changed (an input arrived, a selection moved). A no-op when the
    /// active container has no output slot.
    void refreshOutput() {
        MenuLayout layout = tracker.activeLayout();
        // A negative `outputSlot` means the layout has no output slot.
        if (layout.outputSlot < 0) return;
        ItemStack output = outputFor(layout);
        // This must come after `outputFor`, because `anvilPlan` stores the cost that data slot 0
        // carries here.
        if (layout.station == MenuLayout.Station.ANVIL && tracker.open != null) {
            tracker.session.sendJava(new ClientboundContainerSetDataPacket(tracker.activeJavaId(), 0, tracker.open.anvilCost));
        }
        // Each slot update takes a new state id from the tracker.
        tracker.session.sendJava(new ClientboundContainerSetSlotPacket(
                tracker.activeJavaId(), tracker.nextStateId(), layout.outputSlot, output));
    }

    /// Fills a freshly opened Java screen: merchant offers, enchanting options,
    /// beacon data, lectern contents, or otherwise the output slot.
    void onOpened(OpenContainer open) {
        switch (open.layout.station) {
            case MERCHANT -> TradeOffers.sendOffers(tracker, open);
            case ENCHANTING -> sendEnchantOptions(open);
            case BEACON -> {
                NbtMap be = open.blockEntity;
                // The effect ids from the block entity are Bedrock ids. Missing or non-numeric
                // values count as 0.
                open.beaconPrimary = be != null && be.get("primary") instanceof Number n ? n.intValue() : 0;
                open.beaconSecondary = be != null && be.get("secondary") instanceof Number n ? n.intValue() : 0;
                // The pyramid level is counted from the Bedrock blocks below the beacon.
                int levels = open.position == null ? 0 : pyramidLevels(
                        open.position.getX(), open.position.getY(), open.position.getZ(),
                        (x, y, z) -> {
                            // A negative runtime id means the block is unknown, which ends the
                            // pyramid count.
                            int id = BlockTranslator.bedrockAt(tracker.session, new BlockPos(x, y, z));
                            return id < 0 ? null : BlockTranslator.bedrockName(tracker.session, id);
                        });
                DebugStats.note("inventory.beaconLevels", Integer.toString(levels));
                // Data slot 0 is the pyramid level. Slots 1 and 2 carry the primary and secondary
                // effects turned into Java values.
                tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 0, levels));
                tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 1, javaEffect(open.beaconPrimary)));
                tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 2, javaEffect(open.beaconSecondary)));
            }
            case LECTERN -> Lecterns.onOpened(tracker, open);
            default -> refreshOutput();
        }
    }

    void onEnchantOptions(List<EnchantOptionData> options) {
        OpenContainer open = tracker.open;
        if (open == null) return;
        // The options are copied and stored even while no screen is open, so `onOpened` can send
        // them later.
        open.enchantOptions = List.copyOf(options);
        // Only a Java screen that is already open gets the options now; otherwise
        // onOpened sends them.
        if (open.javaOpen && open.layout != null && open.layout.station == MenuLayout.Station.ENCHANTING) {
            sendEnchantOptions(open);
        }
    }

    private void sendEnchantOptions(OpenContainer open) {
        // Three options are always sent. A missing option goes out with cost 0, and clue and level
        // -1. Data slots 0 to 2 hold the costs, 4 to 6 the clues and 7 to 9 the levels.
        java.util.Optional<Registry<Enchantment>> registry = registry();
        for (int i = 0; i < 3; i++) {
            EnchantOptionData option = i < open.enchantOptions.size() ? open.enchantOptions.get(i) : null;
            int cost = option == null ? 0 : option.getCost();
            // The clue is the first listed enchantment of the option, as its id in
            // the Java enchantment registry.
            int clue = -1;
            int level = -1;
            if (option != null) {
                // The three lists are joined in order, so the clue comes from the first non-empty
                // list.
                List<EnchantData> all = new ArrayList<>(option.getEnchants0());
                all.addAll(option.getEnchants1());
                all.addAll(option.getEnchants2());
                if (!all.isEmpty() && registry.isPresent()) {
                    EnchantData first = all.getFirst();
                    java.util.Optional<Holder.Reference<Enchantment>> h = enchantment(registry.get(), first.getType());
                    if (h.isPresent()) {
                        clue = registry.get().getId(h.get().value());
                        level = first.getLevel();
                    }
                }
            }
            tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, i, cost));
            tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 4 + i, clue));
            tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 7 + i, level));
        }
        // Data slot 3 carries the first option's enchant net id, or 0 when there are no options.
        tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 3,
                open.enchantOptions.isEmpty() ? 0 : open.enchantOptions.getFirst().getEnchantNetId()));
    }

    /// Take the `index`-th enchanting option and submit it as a crafting request.
    void enchant(int index) {
        OpenContainer open = tracker.open;
        // The item is slot 14 and the lapis slot 15. An index outside the stored options, an empty
        // item or too little lapis returns without sending anything.
        if (open == null || index < 0 || index >= open.enchantOptions.size()) return;
        ItemData item = at(14);
        ItemData lapis = at(15);
        if (ItemTranslator.isEmpty(item)) return;

        EnchantOptionData option = open.enchantOptions.get(index);
        boolean creative = tracker.creativeMode();
        // Outside creative the option costs `index + 1` lapis.
        if (!creative && (ItemTranslator.isEmpty(lapis) || lapis.getCount() < index + 1)) return;

        // The option's enchantments are merged onto the item's own, replacing any existing level
        // for the same id.
        Map<Integer, Integer> enchants = enchantments(item);
        List<EnchantData> all = new ArrayList<>(option.getEnchants0());
        all.addAll(option.getEnchants1());
        all.addAll(option.getEnchants2());
        for (EnchantData e : all) enchants.put(e.getType(), e.getLevel());

        // A plain book becomes a new enchanted book. If that cannot be built, the click is
        // ignored.
        boolean book = item.getDefinition().getIdentifier().equals("minecraft:book");
        ItemData base = book ? SpecialRecipes.item(tracker, "minecraft:enchanted_book", 0, 1) : item;
        if (base == null) return;
        NbtMapBuilder tag = base.getTag() == null ? NbtMap.builder() : base.getTag().toBuilder();
        putEnchantments(tag, enchants);
        ItemData output = base.toBuilder().count(1).tag(tag.build()).usingNetId(false).netId(0).build();

        MenuLayout.Spec input = ui(14, ContainerSlotType.ENCHANTING_INPUT);
        // The request crafts and consumes the item, and outside creative the lapis too. It then
        // places the single result from the output back into the item slot. A rejected submit
        // triggers a resync.
        InventoryTracker.RequestBuilder r = tracker.request()
                .craft(new CraftRecipeAction(option.getEnchantNetId(), 1))
                .craft(new CraftResultsDeprecatedAction(new ItemData[]{output}, 1))
                .consume(1, input);
        if (!creative) r.consume(index + 1, ui(15, ContainerSlotType.ENCHANTING_MATERIAL));
        r.place(1, ClickTranslator.OUT, input);
        if (!tracker.submit(r)) tracker.resync();
        // The counter rises whether or not the submit succeeded.
        DebugStats.inc("inventory.enchants");
    }

    /// Java's menu button click on the open container; clicks aimed at another
    /// window are ignored.
    void onButton(int containerId, int button) {
        OpenContainer open = tracker.open;
        // Only a click that names the open Java screen's container id is handled.
        if (open == null || open.layout == null || !open.javaOpen || open.javaId != containerId) return;
        switch (open.layout.station) {
            case STONECUTTER -> {
                // The button number becomes the recipe index. `stonecutterPlan` treats an index
                // outside the recipe list as no selection.
                open.stonecutterSelection = button;
                // Newer protocols report the selection to the server.
                if (tracker.session.protocol() >= 2225) {
                    ServerboundStonecutterSetRecipePacket select = new ServerboundStonecutterSetRecipePacket();
                    select.setContainerId(open.windowId);
                    select.setRecipeIndex(button);
                    tracker.session.sendBedrock(select);
                }
                refreshOutput();
            }
            case LOOM -> {
                // The stored index is matched against the current pattern list on the next plan.
                open.loomPatternIndex = button;
                refreshOutput();
            }
            case ENCHANTING -> enchant(button);
            default -> {
            }
        }
    }

    /// The server changed the stonecutter selection; mirror it to the Java screen.
    void onServerStonecutterSelection(int window, int index) {
        OpenContainer open = tracker.open;
        // The check uses the Bedrock window id, not the Java one.
        if (open == null || open.windowId != window || open.layout == null
                || open.layout.station != MenuLayout.Station.STONECUTTER) return;
        open.stonecutterSelection = index;
        // The Java screen gets the selection in data slot 0 only while it is open. The output is
        // refreshed either way.
        if (open.javaOpen) {
            tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 0, index));
        }
        refreshOutput();
    }

    void onRename(String name) {
        OpenContainer open = tracker.open;
        if (open == null || open.layout == null || open.layout.station != MenuLayout.Station.ANVIL) return;
        // The raw name is stored; `anvil` decides whether it counts as a rename.
        open.anvilName = name;
        refreshOutput();
    }

    /// The Java beacon screen chose its effects; pay with the item in the payment slot.
    void onBeacon(Optional<Holder<MobEffect>> primary, Optional<Holder<MobEffect>> secondary) {
        OpenContainer open = tracker.open;
        if (open == null || open.layout == null || open.layout.station != MenuLayout.Station.BEACON) return;
        // The payment item is UI slot 27.
        ItemData payment = at(27);
        if (ItemTranslator.isEmpty(payment)) return;

        // Java effect holders are turned back into Bedrock ids by key path. An absent effect, or
        // one without a key, gives 0.
        int primaryId = primary.flatMap(h -> h.unwrapKey())
                .map(k -> ItemMappings.effectId(k.identifier().getPath())).orElse(0);
        int secondaryId = secondary.flatMap(h -> h.unwrapKey())
                .map(k -> ItemMappings.effectId(k.identifier().getPath())).orElse(0);
        InventoryTracker.RequestBuilder r = tracker.request()
                .other(new BeaconPaymentAction(primaryId, secondaryId))
                .consume(1, ui(27, ContainerSlotType.BEACON_PAYMENT));
        // The stored effects change only when the request is accepted. Otherwise the inventory is
        // resynced.
        if (tracker.submit(r)) {
            open.beaconPrimary = primaryId;
            open.beaconSecondary = secondaryId;
            DebugStats.inc("inventory.beaconPayments");
        } else {
            tracker.resync();
        }
    }

    private Holder<BannerPattern> loomSelection(OpenContainer open, ItemData banner, ItemData dye) {
        // With no banner or no dye, the pattern list and selection are cleared so a later
        // selection starts fresh.
        if (ItemTranslator.isEmpty(banner) || ItemTranslator.isEmpty(dye)) {
            open.loomPatterns = List.of();
            open.loomPatternIndex = -1;
            return null;
        }
        List<Holder<BannerPattern>> now = selectablePatterns(at(11));
        // `layers` counts the banner's existing `Patterns` entries.
        int layers = banner.getTag() == null ? 0
                : banner.getTag().getList("Patterns", NbtType.COMPOUND, List.of()).size();
        // The index is remapped against the list from the previous call, and only then is the new
        // list stored for the next one.
        open.loomPatternIndex = loomIndex(open.loomPatterns, open.loomPatternIndex, now, layers);
        open.loomPatterns = now;
        return open.loomPatternIndex < 0 ? null : now.get(open.loomPatternIndex);
    }

    /// A single selectable pattern is chosen automatically and a banner with six
    /// or more layers accepts none, while among several the player's own choice
    /// follows its pattern when the list changes.
    static <T> int loomIndex(List<T> previous, int selected, List<T> now, int bannerLayers) {
        int index;
        // Example: previous [a, b, c] with index 1 selected and now [b, c] gives 0, following b. A
        // chosen pattern absent from the new list gives -1 through `indexOf`. Six or more layers
        // also cancel the automatic single pick.
        if (now.size() == 1) index = 0;
        else if (selected >= 0 && selected < previous.size()) index = now.indexOf(previous.get(selected));
        else index = -1;
        return index >= 0 && bannerLayers >= 6 ? -1 : index;
    }

    /// The banner patterns the loom's pattern item unlocks, or those needing no
    /// item when the slot is empty; empty if the registry cannot be read.
    private List<Holder<BannerPattern>> selectablePatterns(ItemData patternItem) {
        List<Holder<BannerPattern>> patterns = new ArrayList<>();
        // Any runtime failure while reading the registries or converting the item gives an empty
        // list.
        try {
            if (ItemTranslator.isEmpty(patternItem)) {
                tracker.session.registryAccess().lookup(Registries.BANNER_PATTERN)
                        .flatMap(r -> r.get(BannerPatternTags.NO_ITEM_REQUIRED))
                        .ifPresent(set -> set.forEach(patterns::add));
            } else {
                HolderSet<BannerPattern> provided = ItemTranslator.toJava(tracker.session, patternItem)
                        .get(DataComponents.PROVIDES_BANNER_PATTERNS);
                if (provided != null) provided.forEach(patterns::add);
            }
        } catch (RuntimeException e) {
            return List.of();
        }
        // The result is an immutable copy.
        return List.copyOf(patterns);
    }

    /// The server's enchantment registry, if it has been bound yet.
    private java.util.Optional<Registry<Enchantment>> registry() {
        try {
            // A lookup that throws means the registry is not bound yet, and gives empty.
            return tracker.session.registryAccess().lookup(Registries.ENCHANTMENT);
        } catch (RuntimeException e) {
            return java.util.Optional.empty();
        }
    }

    private static java.util.Optional<Holder.Reference<Enchantment>> enchantment(Registry<Enchantment> registry, int bedrockId) {
        // Bedrock enchantment ids go through `ItemMappings` to a path in the default namespace.
        // Ids with no mapping give empty.
        String path = ItemMappings.enchantment(bedrockId);
        return path == null ? java.util.Optional.empty()
                : registry.get(Identifier.withDefaultNamespace(path));
    }

    /// An item's enchantments from the Bedrock `ench` tag as an ordered id→level map.
    static Map<Integer, Integer> enchantments(ItemData item) {
        // `LinkedHashMap` keeps the tag's order, so writing the map back keeps the enchantments in
        // that order. A repeated id keeps its first position with its last level.
        Map<Integer, Integer> out = new java.util.LinkedHashMap<>();
        if (item == null || item.getTag() == null) return out;
        for (NbtMap e : item.getTag().getList("ench", NbtType.COMPOUND, List.of())) {
            // Entries without a numeric `id` are skipped, and a missing or non-numeric `lvl`
            // counts as 1.
            if (e.get("id") instanceof Number id) {
                out.put(id.intValue(), e.get("lvl") instanceof Number l ? l.intValue() : 1);
            }
        }
        return out;
    }

    /// Write `enchants` as a Bedrock `ench` list into `tag`, or clear it when empty.
    static void putEnchantments(NbtMapBuilder tag, Map<Integer, Integer> enchants) {
        if (enchants.isEmpty()) {
            tag.remove("ench");
            return;
        }
        List<NbtMap> list = new ArrayList<>();
        // Ids and levels are written as shorts, in the map's iteration order.
        enchants.forEach((id, lvl) -> list.add(NbtMap.builder().putShort("id", id.shortValue()).putShort("lvl", lvl.shortValue()).build()));
        tag.put("ench", new NbtList(NbtType.COMPOUND, list));
    }

    static int intTag(ItemData item, String key) {
        // Reads any numeric top-level tag as an int. An absent item, tag or key, or a non-numeric
        // value, gives 0.
        return item != null && item.getTag() != null && item.getTag().get(key) instanceof Number n ? n.intValue() : 0;
    }
}
