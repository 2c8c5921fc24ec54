/*
 * Converts inventory items between the Bedrock and Java forms in both directions. Going to Java,
 * the caller maps the item id and then calls applyAux and applyNbt, which set Java data components
 * on the fresh stack from the Bedrock auxiliary value and NBT tag. Going to Bedrock, toBedrockNbt
 * and auxFor rebuild a tag and an aux value from a stack's components. Lookups go through
 * ItemMappings tables and the session's registries, and a failed lookup drops only that piece of
 * data. Session-scoped stores (BundleStore, MapIds, LodestoneTargets) carry the state that spans
 * items, and logOnce reports lost detail without flooding the log.
 */
package dev.talrorix.translate.item;

import dev.talrorix.Talrorix;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.Unit;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.AdventureModePredicate;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.OminousBottleAmplifier;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.saveddata.maps.MapId;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/** Bedrock NBT, auxiliary values and Java data components for inventory items. */
public final class ItemComponents {

    /**
     * Messages already logged, shared by every caller across threads; keys are the messages cut to
     * 200 characters.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Once the set holds this many keys, new messages are no longer logged at all.
     */
    private static final int MAX_LOGGED = 2048;

    // Bedrock stew aux -> {Bedrock effect id, duration}.
    private static final int[][] STEWS = {
            {16, 100}, {8, 100}, {18, 140}, {15, 120}, {19, 220}, {23, 6}, {23, 6},
            {12, 60}, {10, 140}, {20, 140}, {16, 100}, {15, 120}, {9, 140}
    };

    private ItemComponents() {}

    /** Log a fidelity loss once per message, up to a fixed number of messages. */
    static void logOnce(String what) {
        // Two messages that share their first 200 characters count as one, so long item-specific
        // text cannot grow the set without bound.
        String key = what.length() > 200 ? what.substring(0, 200) : what;
        // Checking the size first keeps the set from growing past the cap; add returns false for a
        // repeat, so each key is logged at most once.
        if (LOGGED.size() < MAX_LOGGED && LOGGED.add(key)) {
            Talrorix.LOG.debug("Talrorix inventory: {}", key);
        }
    }

    // --- auxiliary values -----------------------------------------------------

    /** Apply the Bedrock auxiliary value to a freshly mapped item. */
    static void applyAux(TalrorixSession session, ItemStack stack, String id, int aux) {
        switch (id) {
            // All three potion forms share one aux numbering, which potion translates.
            case "minecraft:potion", "minecraft:splash_potion", "minecraft:lingering_potion" ->
                    potion(stack, aux);
            case "minecraft:arrow" -> {
                // Arrow aux 0 is a plain arrow; a tipped arrow stores the potion's aux plus one,
                // so aux 5 reads as potion aux 4, the inverse of auxFor.
                if (aux > 0) potion(stack, aux - 1);
            }
            case "minecraft:goat_horn" -> {
                // The aux is an index into INSTRUMENTS; a value outside the list leaves the horn
                // without an instrument.
                if (aux >= 0 && aux < ItemMappings.INSTRUMENTS.size()) {
                    holder(session, Registries.INSTRUMENT, ItemMappings.INSTRUMENTS.get(aux))
                            .ifPresent(h -> stack.set(DataComponents.INSTRUMENT, new InstrumentComponent(h)));
                }
            }
            // Out-of-range values are clamped rather than dropped: aux 7 becomes amplifier 4 and
            // aux -1 becomes 0.
            case "minecraft:ominous_bottle" ->
                    stack.set(DataComponents.OMINOUS_BOTTLE_AMPLIFIER,
                            new OminousBottleAmplifier(Math.clamp(aux, 0, 4)));
            case "minecraft:suspicious_stew" -> {
                // The aux picks a row of STEWS; any aux past the last row leaves the stew without
                // effects.
                if (aux >= 0 && aux < STEWS.length) {
                    // Column 0 is the Bedrock effect id and column 1 the duration, which goes
                    // unchanged into the Java entry.
                    Holder<MobEffect> effect = effect(STEWS[aux][0]);
                    if (effect != null) {
                        stack.set(DataComponents.SUSPICIOUS_STEW_EFFECTS, new SuspiciousStewEffects(
                                List.of(new SuspiciousStewEffects.Entry(effect, STEWS[aux][1]))));
                    }
                }
            }
            default -> {
                // Light blocks get no aux handling; their level is encoded in the id's suffix and
                // becomes the block state's LEVEL property.
                if (id.startsWith("minecraft:light_block_")) {
                    int level = lightLevel(id);
                    // A malformed or out-of-range suffix gives -1, which leaves the block state
                    // unset.
                    if (level >= 0) {
                        stack.set(DataComponents.BLOCK_STATE,
                                BlockItemStateProperties.EMPTY.with(LightBlock.LEVEL, level));
                    }
                }
            }
        }
    }

    /** Bedrock {@code minecraft:light_block_N}'s level, or {@code -1}. */
    static int lightLevel(String id) {
        try {
            // The text after the prefix must be a plain integer: "minecraft:light_block_12" gives
            // 12, while an empty suffix or letters throw and fall to the catch.
            int level = Integer.parseInt(id.substring("minecraft:light_block_".length()));
            // LightBlock.LEVEL only accepts 0 to 15, so "..._16" or "..._-3" are turned away here.
            return level >= 0 && level <= 15 ? level : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sets POTION_CONTENTS from a Bedrock potion aux, or leaves the stack unchanged when the aux
     * has no Java counterpart.
     */
    private static void potion(ItemStack stack, int aux) {
        if (aux == ItemMappings.POTION_DECAY) {
            // Bedrock's Potion of Decay has no Java potion; build it from the wither
            // effect (Bedrock id 20) and give it a name.
            Holder<MobEffect> wither = effect(20);
            if (wither != null) {
                // A potion with no base potion but a custom color and one custom effect;
                // MobEffectInstance takes a duration in ticks and an amplifier, so this is 800
                // ticks at amplifier 1.
                stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(),
                        Optional.of(0x736156), List.of(new MobEffectInstance(wither, 800, 1)),
                        Optional.empty()));
                stack.set(DataComponents.ITEM_NAME,
                        Component.translatableWithFallback("talrorix.inventory.potion_decay", "Potion of Decay"));
            }
            // The decay aux must not fall through to the table lookup.
            return;
        }
        String path = ItemMappings.potion(aux);
        // An aux that ItemMappings doesn't know, or a path missing from the registry, sets
        // nothing.
        if (path == null) return;
        BuiltInRegistries.POTION.get(Identifier.withDefaultNamespace(path))
                .ifPresent(h -> stack.set(DataComponents.POTION_CONTENTS, new PotionContents(h)));
    }

    /**
     * Resolves a Bedrock effect id to the Java effect, or null when the id has no mapping or the
     * mapped path isn't registered.
     */
    static Holder<MobEffect> effect(int bedrockId) {
        String path = ItemMappings.effect(bedrockId);
        if (path == null) return null;
        return BuiltInRegistries.MOB_EFFECT.get(Identifier.withDefaultNamespace(path)).orElse(null);
    }

    // --- NBT -------------------------------------------------------------------

    /** Apply the Bedrock item NBT {@code tag} to a stack. */
    static void applyNbt(TalrorixSession session, ItemStack stack, String id, NbtMap tag) {
        // A missing or empty tag leaves every component the aux step set untouched.
        if (tag == null || tag.isEmpty()) return;

        NbtMap display = tag.getCompound("display", NbtMap.EMPTY);
        // Lore is collected here but set only at the end, after the lock and keep-on-death notes
        // are appended and the total is capped.
        List<Component> lore = new ArrayList<>();
        if (display.get("Name") instanceof String name && !name.isEmpty()) {
            stack.set(DataComponents.CUSTOM_NAME, BedrockText.format(session, name));
        }
        for (String line : display.getList("Lore", org.cloudburstmc.nbt.NbtType.STRING, List.of())) {
            lore.add(BedrockText.format(session, line));
        }

        // Bedrock stores enchantments as compounds of numeric id and level under "ench".
        List<NbtMap> enchants = tag.getList("ench", org.cloudburstmc.nbt.NbtType.COMPOUND, List.of());
        if (!enchants.isEmpty()) {
            ItemEnchantments enchantments = enchantments(session, enchants);
            if (enchantments != null && !enchantments.isEmpty()) {
                // Enchanted books keep their enchantments as stored ones, as Java expects; every
                // other item gets active enchantments.
                stack.set(id.equals("minecraft:enchanted_book")
                        ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, enchantments);
            } else {
                // A non-empty list that resolves to nothing still shows the glint.
                stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
        }

        // Zero or negative damage is the default and sets nothing.
        if (tag.get("Damage") instanceof Number damage && damage.intValue() > 0) {
            stack.set(DataComponents.DAMAGE, damage.intValue());
        }
        if (tag.get("RepairCost") instanceof Number cost && cost.intValue() != 0) {
            stack.set(DataComponents.REPAIR_COST, cost.intValue());
        }
        if (tag.get("Unbreakable") instanceof Number unbreakable && unbreakable.intValue() != 0) {
            stack.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
        }
        // The tag's top byte is masked off: 0xFFA06540 becomes 0xA06540. Firework stars are
        // skipped here; their explosion data comes from FireworksItem.
        if (tag.get("customColor") instanceof Number color && !id.equals("minecraft:firework_star")) {
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(color.intValue() & 0xFFFFFF));
        }
        if (tag.get("Trim") instanceof NbtMap trim) trim(session, stack, trim);
        // Any list under "Items" is read as container slots, whatever the item.
        if (tag.get("Items") instanceof org.cloudburstmc.nbt.NbtList<?> items) {
            stack.set(DataComponents.CONTAINER, container(session, items));
        }
        if (tag.get("Fireworks") instanceof NbtMap fireworks) {
            List<FireworkExplosion> explosions = new ArrayList<>();
            for (NbtMap explosion : fireworks.getList("Explosions", org.cloudburstmc.nbt.NbtType.COMPOUND, List.of())) {
                // At most 256 explosions are kept; later entries are ignored.
                if (explosions.size() >= 256) break;
                explosions.add(explosion(explosion));
            }
            // A missing Flight defaults to 1, and the value is clamped to 0..255 before it is
            // stored.
            int flight = fireworks.get("Flight") instanceof Number f ? f.intValue() : 1;
            stack.set(DataComponents.FIREWORKS, new Fireworks(Math.clamp(flight, 0, 255), explosions));
        }

        // Entering the bundle before reading its contents stops a bundle that
        // contains itself from recursing forever.
        if (tag.get("bundle_id") instanceof Number bundle) {
            // BundleStore holds bundle contents by id per session; entering marks the id as being
            // read until exit.
            BundleStore store = session.state(BundleStore.class);
            List<ItemStackTemplate> contents = new ArrayList<>();
            // enter refuses an id that is already being read, which is what happens when a bundle
            // holds itself through nesting.
            if (store.enter(bundle.intValue())) {
                try {
                    // Each inner item goes through the full translation, so a nested bundle
                    // re-enters this method with its own id.
                    for (ItemData inside : store.get(bundle.intValue())) {
                        ItemStack javaStack = ItemTranslator.toJava(session, inside);
                        if (!javaStack.isEmpty()) {
                            // Adding at the front reverses the stored order: stored items A, B, C
                            // end up as C, B, A.
                            contents.addFirst(ItemStackTemplate.fromNonEmptyStack(javaStack));
                        }
                    }
                } finally {
                    // Exit runs in finally so that a translation failure does not leave the id
                    // marked and make every later read of this bundle look recursive.
                    store.exit(bundle.intValue());
                }
            } else {
                logOnce("bundle " + bundle.intValue() + " contains itself; shown empty inside");
            }
            // The component is set even when the bundle was refused or held nothing, so the item
            // still shows as a bundle.
            stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(contents));
        }
        if (tag.get("FireworksItem") instanceof NbtMap explosion) {
            stack.set(DataComponents.FIREWORK_EXPLOSION, explosion(explosion));
        }
        // Either key starts banner handling; banner itself tells an ominous banner (numeric Type
        // 1) apart from a patterned one.
        if (tag.containsKey("Patterns") || tag.get("Type") instanceof Number) {
            banner(session, stack, id, tag);
        }
        if (id.equals("minecraft:written_book")) {
            writtenBook(session, stack, tag);
        } else if (id.equals("minecraft:writable_book")) {
            writableBook(stack, tag);
        }
        // The Bedrock map id is a long; MapIds turns it into a per-session Java map id.
        if (tag.get("map_uuid") instanceof Number mapId) {
            stack.set(DataComponents.MAP_ID,
                    new MapId(session.state(MapIds.class).javaId(session, mapId.longValue())));
        }
        if (tag.get("chargedItem") instanceof NbtMap charged) {
            // Only one charged projectile is read; an item that fails to translate leaves the
            // crossbow uncharged.
            ItemStack projectile = ItemTranslator.fromNbtItem(session, charged);
            if (!projectile.isEmpty()) {
                stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.ofNonEmpty(List.of(projectile)));
            }
        }
        List<String> sherds = tag.getList("sherds", org.cloudburstmc.nbt.NbtType.STRING, List.of());
        // A pot needs all four sides; a list of any other length sets no decorations.
        if (sherds.size() == 4) {
            stack.set(DataComponents.POT_DECORATIONS, new PotDecorations(
                    sherd(sherds.get(0)), sherd(sherds.get(1)),
                    sherd(sherds.get(2)), sherd(sherds.get(3))));
        }
        if (tag.get("trackingHandle") instanceof Number handle) {
            // The lodestone target comes from a per-session store keyed by the tag's handle, and
            // the true flag marks the tracker as tracked.
            stack.set(DataComponents.LODESTONE_TRACKER,
                    new LodestoneTracker(session.state(LodestoneTargets.class)
                            .target(session, handle.intValue()), true));
        }

        // Item lock and keep-on-death notes go at the end of the lore.
        List<Component> notes = new ArrayList<>();
        if (tag.get("minecraft:item_lock") instanceof Number lock && lock.intValue() > 0) {
            // Value 1 means locked in its slot; any other positive value means locked in the
            // inventory, matching lockMode.
            notes.add(lock.intValue() == 1
                    ? Component.translatableWithFallback("talrorix.inventory.lock_in_slot", "Locked in slot")
                    .withStyle(Style.EMPTY.withColor(0xFFAA00).withItalic(false))
                    : Component.translatableWithFallback("talrorix.inventory.lock_in_inventory", "Locked in inventory")
                    .withStyle(Style.EMPTY.withColor(0xFFAA00).withItalic(false)));
        }
        if (tag.get("minecraft:keep_on_death") instanceof Number keep && keep.intValue() > 0) {
            notes.add(Component.translatableWithFallback("talrorix.inventory.keep_on_death", "Keep on death")
                    .withStyle(Style.EMPTY.withColor(0xFFAA00).withItalic(false)));
        }
        // Java allows at most 256 lore lines; keep the first lines plus the notes.
        if (lore.size() + notes.size() > 256) {
            logOnce("item lore over 256 lines cut to Java's limit");
            // A copy is taken because subList is only a view of the old list.
            lore = new ArrayList<>(lore.subList(0, 256 - notes.size()));
        }
        lore.addAll(notes);
        // An empty lore list is not set, so items with no display text keep the default.
        if (!lore.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lore));
    }

    /** Bedrock item lock mode: 0 = free, 1 = locked in slot, other values = locked in inventory. */
    public static int lockMode(ItemData item) {
        // A null item or a missing tag both count as free.
        NbtMap tag = item == null ? null : item.getTag();
        return tag != null && tag.get("minecraft:item_lock") instanceof Number lock
                ? lock.intValue() : 0;
    }

    /** Set {@code can_place_on}/{@code can_break} from Bedrock block name lists. */
    static void applyCanPlaceBreak(ItemStack stack, String[] canPlace, String[] canBreak) {
        // A null or empty array leaves the component unset, so the item keeps the default
        // adventure mode rules.
        if (canPlace != null && canPlace.length > 0) {
            stack.set(DataComponents.CAN_PLACE_ON, predicate(canPlace));
        }
        if (canBreak != null && canBreak.length > 0) {
            stack.set(DataComponents.CAN_BREAK, predicate(canBreak));
        }
    }

    private static AdventureModePredicate predicate(String[] blocks) {
        List<net.minecraft.world.level.block.Block> resolved = new ArrayList<>();
        for (String name : blocks) {
            // Unqualified names get the minecraft namespace.
            Identifier id = Identifier.tryParse(name.contains(":") ? name : "minecraft:" + name);
            // Names not in the block registry are also dropped, so ["stone", "foo:bar"] gives a
            // predicate for stone alone.
            if (id != null) BuiltInRegistries.BLOCK.getOptional(id).ifPresent(resolved::add);
        }
        // No known blocks: an empty predicate list, which matches nothing.
        if (resolved.isEmpty()) return new AdventureModePredicate(List.of());
        // All resolved blocks go into one predicate, so a block matches if it is any of them.
        net.minecraft.advancements.predicates.BlockPredicate predicate =
                net.minecraft.advancements.predicates.BlockPredicate.Builder.block()
                        .of(BuiltInRegistries.BLOCK, resolved).build();
        return new AdventureModePredicate(List.of(predicate));
    }

    // --- conversions ----------------------------------------------------------

    private static ItemEnchantments enchantments(TalrorixSession session, List<NbtMap> list) {
        // Returns null when the session has no enchantment registry, which applyNbt treats as
        // nothing resolved and answers with the glint override.
        Optional<net.minecraft.core.Registry<Enchantment>> registry =
                registry(session, Registries.ENCHANTMENT);
        if (registry.isEmpty()) return null;
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (NbtMap entry : list) {
            // A missing id becomes -1, which ItemMappings doesn't know, so the entry is logged and
            // skipped.
            int bedrockId = entry.get("id") instanceof Number id ? id.intValue() : -1;
            int level = entry.get("lvl") instanceof Number l ? l.intValue() : 1;
            String path = ItemMappings.enchantment(bedrockId);
            if (path == null) {
                logOnce("unknown Bedrock enchantment id " + bedrockId);
                continue;
            }
            registry.get().get(Identifier.withDefaultNamespace(path))
                    .ifPresent(h -> mutable.set(h, Math.max(1, level)));
        }
        return mutable.toImmutable();
    }

    private static void trim(TalrorixSession session, ItemStack stack, NbtMap trim) {
        // Missing names read as empty strings, and holder turns those into empty results.
        String material = trim.getString("Material", "");
        String pattern = trim.getString("Pattern", "");
        Optional<Holder.Reference<TrimMaterial>> m =
                holder(session, Registries.TRIM_MATERIAL, material);
        Optional<Holder.Reference<TrimPattern>> p =
                holder(session, Registries.TRIM_PATTERN, pattern);
        // A trim needs both parts; if either fails to resolve, no trim is set.
        if (m.isPresent() && p.isPresent()) {
            stack.set(DataComponents.TRIM, new ArmorTrim(m.get(), p.get()));
        }
    }

    /**
     * Rebuilds container slots from Bedrock's list of item compounds, each tagged with an optional
     * Slot.
     */
    private static ItemContainerContents container(TalrorixSession session,
                                                   org.cloudburstmc.nbt.NbtList<?> items) {
        List<ItemStack> slots = new ArrayList<>();
        for (Object o : items) {
            if (!(o instanceof NbtMap entry)) continue;
            // An entry without Slot goes right after the highest slot filled so far.
            int slot = entry.get("Slot") instanceof Number s ? s.intValue() : slots.size();
            // Slots outside 0..255 are skipped.
            if (slot < 0 || slot >= 256) continue;
            while (slots.size() <= slot) slots.add(ItemStack.EMPTY);
            slots.set(slot, ItemTranslator.fromNbtItem(session, entry));
        }
        return ItemContainerContents.fromItems(slots);
    }

    private static FireworkExplosion explosion(NbtMap nbt) {
        // A missing FireworkType reads as 0, passed to Shape.byId like any other value.
        int type = nbt.get("FireworkType") instanceof Number t ? t.intValue() : 0;
        IntList colors = fireworkColors(nbt.get("FireworkColor"));
        IntList fades = fireworkColors(nbt.get("FireworkFade"));
        // Trail and flicker are byte flags; any non-zero value means on.
        boolean trail = nbt.get("FireworkTrail") instanceof Number v && v.intValue() != 0;
        boolean flicker = nbt.get("FireworkFlicker") instanceof Number w && w.intValue() != 0;
        return new FireworkExplosion(FireworkExplosion.Shape.byId(type), colors, fades, trail, flicker);
    }

    /** Bedrock stores firework/banner colors inverted relative to Java dye colors. */
    private static IntList fireworkColors(Object raw) {
        IntList out = new IntArrayList();
        // Anything other than a byte array, including a missing key, gives an empty color list.
        if (raw instanceof byte[] bytes) {
            for (byte b : bytes) {
                // Only the low four bits are used, then flipped: Bedrock color 0 becomes Java dye
                // id 15, and 14 becomes 1.
                out.add(DyeColor.byId(15 - (b & 15)).getFireworkColor());
            }
        }
        return out;
    }

    private static void banner(TalrorixSession session, ItemStack stack, String id, NbtMap tag) {
        // An ominous banner ignores any Patterns and copies the component changes of Java's
        // ominous banner item instead.
        if (tag.get("Type") instanceof Number type && type.intValue() == 1) {
            // Type 1 is the ominous banner.
            registry(session, Registries.BANNER_PATTERN).ifPresent(r -> {
                ItemStack ominous = Raid.getOminousBannerInstance(r);
                // Applying the whole patch brings over every component that item changes, not only
                // the pattern layers.
                stack.applyComponents(ominous.getComponentsPatch());
            });
            return;
        }
        Optional<net.minecraft.core.Registry<BannerPattern>> registry =
                registry(session, Registries.BANNER_PATTERN);
        // Without the pattern registry no layers can be resolved, and the shield base color below
        // is skipped as well.
        if (registry.isEmpty()) return;
        List<BannerPatternLayers.Layer> layers = new ArrayList<>();
        for (NbtMap layer : tag.getList("Patterns", org.cloudburstmc.nbt.NbtType.COMPOUND, List.of())) {
            // Bedrock names patterns with short codes; ItemMappings maps each code to a Java
            // pattern path.
            String path = ItemMappings.BANNER_PATTERNS.get(layer.getString("Pattern", ""));
            int color = layer.get("Color") instanceof Number c ? c.intValue() : 0;
            // An unknown code drops only this layer; the rest keep their order.
            if (path == null) continue;
            registry.get().get(Identifier.withDefaultNamespace(path)).ifPresent(h ->
                    layers.add(new BannerPatternLayers.Layer(h, DyeColor.byId(15 - (color & 15)))));
        }
        if (!layers.isEmpty()) {
            stack.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers(layers));
        }
        // Only shields get a base color from the tag; other items take their base color from their
        // Java item type.
        if (id.equals("minecraft:shield") && tag.get("Base") instanceof Number base) {
            stack.set(DataComponents.BASE_COLOR, DyeColor.byId(15 - (base.intValue() & 15)));
        }
    }

    private static void writtenBook(TalrorixSession session, ItemStack stack, NbtMap tag) {
        List<Filterable<Component>> pages = new ArrayList<>();
        // Every page is formatted as Bedrock text; pages are not capped here, unlike writable
        // books.
        for (NbtMap page : tag.getList("pages", org.cloudburstmc.nbt.NbtType.COMPOUND, List.of())) {
            pages.add(Filterable.passThrough(BedrockText.format(session, page.getString("text", ""))));
        }
        String title = tag.getString("title", "");
        String author = tag.getString("author", "");
        // The generation is clamped to 0..3, so 5 becomes 3, and a missing value is 0, the
        // original.
        int generation = tag.get("generation") instanceof Number g
                ? Math.clamp(g.intValue(), 0, 3) : 0;
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title), author, generation, pages, true));
    }

    private static void writableBook(ItemStack stack, NbtMap tag) {
        List<Filterable<String>> pages = new ArrayList<>();
        for (NbtMap page : tag.getList("pages", org.cloudburstmc.nbt.NbtType.COMPOUND, List.of())) {
            // Only the first 100 pages are kept.
            if (pages.size() >= 100) break;
            pages.add(Filterable.passThrough(page.getString("text", "")));
        }
        // A book with no pages keeps the default component.
        if (!pages.isEmpty()) {
            stack.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(pages));
        }
    }

    /**
     * Maps one Bedrock pot side to the Java sherd item, with empty meaning a plain side.
     */
    private static Optional<ItemStackTemplate> sherd(String bedrockId) {
        // A plain brick side means no sherd.
        if (bedrockId == null || bedrockId.isEmpty() || bedrockId.equals("minecraft:brick")) {
            return Optional.empty();
        }
        List<ItemMappings.JavaTarget> targets = ItemMappings.javaTargets(bedrockId);
        // Only the first Java target of the mapping is used; a side with no mapping is plain.
        Item item = targets.isEmpty() ? null : targets.getFirst().item();
        // A side that maps back to a brick is treated as plain as well.
        return item != null && item != Items.BRICK
                ? Optional.of(new ItemStackTemplate(item)) : Optional.empty();
    }

    // --- registries -------------------------------------------------------------

    /** The session's registry for {@code key}, or empty when the lookup fails. */
    static <T> Optional<net.minecraft.core.Registry<T>> registry(
            TalrorixSession session, net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        try {
            // Any runtime failure during lookup, not only a missing key, comes back as empty, so
            // callers handle every failure as "not available".
            return session.registryAccess().lookup(key);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    static <T> Optional<Holder.Reference<T>> holder(TalrorixSession session,
                                                    net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key,
                                                    String path) {
        // Null or empty paths are rejected before parsing, so a missing NBT string never hits the
        // registry.
        if (path == null || path.isEmpty()) return Optional.empty();
        // Unqualified ids get the minecraft namespace.
        Identifier id = Identifier.tryParse(path.contains(":") ? path : "minecraft:" + path);
        if (id == null) return Optional.empty();
        // Empty when either the registry or the id is absent.
        return registry(session, key).flatMap(r -> r.get(id));
    }

    // --- Java -> Bedrock ---------------------------------------------------------

    /** Write the supported components as a Bedrock item NBT tag, or {@code null} if there are none. */
    static NbtMap toBedrockNbt(TalrorixSession session, ItemStack stack, String bedrockId) {
        // Entries are added only for data present on the stack, so the builder stays empty for a
        // plain item.
        NbtMapBuilder builder = NbtMap.builder();

        Component name = stack.get(DataComponents.CUSTOM_NAME);
        ItemLore lore = stack.get(DataComponents.LORE);
        if (name != null || (lore != null && !lore.lines().isEmpty())) {
            NbtMapBuilder display = NbtMap.builder();
            // getString flattens the component to plain text, so styling and colors are not
            // carried over.
            if (name != null) display.putString("Name", name.getString());
            if (lore != null && !lore.lines().isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (Component line : lore.lines()) lines.add(line.getString());
                display.putList("Lore", org.cloudburstmc.nbt.NbtType.STRING, lines);
            }
            builder.putCompound("display", display.build());
        }

        // Enchanted books write their stored enchantments under "ench", mirroring applyNbt.
        ItemEnchantments enchantments = stack.get(bedrockId.equals("minecraft:enchanted_book")
                ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS);
        if (enchantments != null && !enchantments.isEmpty()) {
            List<NbtMap> list = new ArrayList<>();
            for (var entry : enchantments.entrySet()) {
                String path = entry.getKey().unwrapKey()
                        .map(k -> k.identifier().getPath()).orElse(null);
                // Only the registry path is looked up, so the namespace takes no part;
                // enchantments without a Bedrock id are left out.
                int id = ItemMappings.enchantmentId(path);
                if (id < 0) continue;
                list.add(NbtMap.builder().putShort("id", (short) id)
                        .putShort("lvl", (short) entry.getIntValue()).build());
            }
            if (!list.isEmpty()) builder.putList("ench", org.cloudburstmc.nbt.NbtType.COMPOUND, list);
        }

        Integer damage = stack.get(DataComponents.DAMAGE);
        // Damage and repair cost follow the same zero-means-absent rules used on read.
        if (damage != null && damage > 0) builder.putInt("Damage", damage);
        Integer repair = stack.get(DataComponents.REPAIR_COST);
        if (repair != null && repair != 0) builder.putInt("RepairCost", repair);
        if (stack.has(DataComponents.UNBREAKABLE)) builder.putByte("Unbreakable", (byte) 1);

        DyedItemColor dyed = stack.get(DataComponents.DYED_COLOR);
        // The top byte is set to 0xFF: 0xA06540 is written as 0xFFA06540, the reverse of the mask
        // applied on read.
        if (dyed != null) builder.putInt("customColor", 0xFF000000 | dyed.rgb());

        MapId map = stack.get(DataComponents.MAP_ID);
        // MapIds gives back the Bedrock id for a Java map id, the reverse of its javaId mapping.
        if (map != null) builder.putLong("map_uuid", session.state(MapIds.class).bedrockId(map.id()));

        ArmorTrim trim = stack.get(DataComponents.TRIM);
        if (trim != null) {
            String material = trim.material().unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
            String pattern = trim.pattern().unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
            // A trim is written only if both holders carry a registry key.
            if (material != null && pattern != null) {
                builder.putCompound("Trim", NbtMap.builder()
                        .putString("Material", material).putString("Pattern", pattern).build());
            }
        }

        BannerPatternLayers patterns = stack.get(DataComponents.BANNER_PATTERNS);
        if (patterns != null && !patterns.layers().isEmpty()) {
            List<NbtMap> list = new ArrayList<>();
            for (BannerPatternLayers.Layer layer : patterns.layers()) {
                String code = layer.pattern().unwrapKey()
                        .map(k -> ItemMappings.bannerPatternCode(k.identifier().getPath())).orElse(null);
                if (code == null) continue;
                list.add(NbtMap.builder().putString("Pattern", code)
                        .putInt("Color", 15 - layer.color().getId()).build());
            }
            if (!list.isEmpty()) builder.putList("Patterns", org.cloudburstmc.nbt.NbtType.COMPOUND, list);
        }

        // Returns null instead of an empty compound when nothing was written.
        return builder.isEmpty() ? null : builder.build();
    }

    /** Best-effort Bedrock aux value for a Java stack whose id mapped to {@code bedrockId}. */
    static int auxFor(ItemStack stack, String bedrockId, int mappedData) {
        // Reverses the aux handling in applyAux; mappedData is the fallback from the id mapping
        // whenever the component is missing or can't be mapped.
        return switch (bedrockId) {
            case "minecraft:potion", "minecraft:splash_potion", "minecraft:lingering_potion", "minecraft:arrow" -> {
                PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
                if (contents == null || contents.potion().isEmpty()) {
                    // An arrow without a potion is the plain arrow, aux 0; potions keep the mapped
                    // value.
                    yield bedrockId.equals("minecraft:arrow") ? 0 : mappedData;
                }
                String path = contents.potion().get().unwrapKey()
                        .map(k -> k.identifier().getPath()).orElse(null);
                int aux = ItemMappings.potionAux(path);
                if (aux < 0) yield bedrockId.equals("minecraft:arrow") ? 0 : mappedData;
                // Tipped arrows are shifted by one, as applyAux expects: potion aux 5 becomes
                // arrow aux 6.
                yield bedrockId.equals("minecraft:arrow") ? aux + 1 : aux;
            }
            case "minecraft:goat_horn" -> {
                InstrumentComponent instrument = stack.get(DataComponents.INSTRUMENT);
                if (instrument == null) yield mappedData;
                String path = instrument.instrument().unwrapKey()
                        .map(k -> k.identifier().getPath()).orElse(null);
                int index = ItemMappings.INSTRUMENTS.indexOf(path);
                // The instrument's list position is the aux, and a path not in INSTRUMENTS falls
                // back to mappedData.
                yield index < 0 ? mappedData : index;
            }
            case "minecraft:ominous_bottle" -> {
                OminousBottleAmplifier amplifier = stack.get(DataComponents.OMINOUS_BOTTLE_AMPLIFIER);
                // The amplifier is written as is, without the 0..4 clamp used on read.
                yield amplifier == null ? mappedData : amplifier.value();
            }
            // Filled maps take their aux from the Java item alone and ignore mappedData.
            case "minecraft:filled_map" -> ItemMappings.explorerAux(stack.getItem());
            default -> mappedData;
        };
    }

}
