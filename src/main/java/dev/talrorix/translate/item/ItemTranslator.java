package dev.talrorix.translate.item;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.inventory.Inventories;
import dev.talrorix.translate.world.BlockTranslator;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.common.DefinitionRegistry;

/**
 * Bedrock {@link ItemData} to Java {@link ItemStack} and back.
 *
 * <p>Identifier decides the base item ({@link ItemMappings}); block state, {@code aux} and naming
 * disambiguate when several Java items share one identifier. The Bedrock data is applied onto the
 * Java item as components, best-effort and wrapped so a bad tag can't drop the slot. Items with no
 * Java counterpart show as named stand-ins.
 */
public final class ItemTranslator {

    /** The custom-data key under which a Java stack carries the Bedrock item it came from. */
    public static final String IDENTITY_KEY = "talrorix";

    private static final String[] NO_STRINGS = new String[0];

    private ItemTranslator() {}

    /** Bedrock stack to its Java equivalent, slot-for-slot. */
    public static ItemStack toJava(TalrorixSession session, ItemData item) {
        // Air, a zero count or a missing definition gives the empty stack, which carries no
        // identity tag.
        if (isEmpty(item)) {
            return ItemStack.EMPTY;
        }
        ItemDefinition def = item.getDefinition();
        String id = def.getIdentifier();
        BedrockItemRegistry registry = session.state(BedrockItemRegistry.class);
        BedrockItemRegistry.Properties props = registry.properties(id);

        Item javaItem = resolve(session, item, id);
        boolean fallback = javaItem == null;
        if (fallback) {
            javaItem = fallbackItem(props);
        }

        ItemStack stack = new ItemStack(javaItem.builtInRegistryHolder(), item.getCount());

        // Bedrock data onto Java components; data that will not apply leaves the item without it.
        try {
            // One try covers all three calls, so a throw in the aux step skips the NBT and
            // place/break steps. Components already set by earlier calls stay on the stack.
            ItemComponents.applyAux(session, stack, id, item.getDamage());
            ItemComponents.applyNbt(session, stack, id, item.getTag());
            ItemComponents.applyCanPlaceBreak(stack, item.getCanPlace(), item.getCanBreak());
        } catch (RuntimeException e) {
            DebugStats.inc("inventory.itemDataErrors");
            ItemComponents.logOnce("item data of " + id + " not translatable ("
                    + e.getClass().getSimpleName() + "); shown without it");
        }

        // Pin the registry's durability cap when the Java item disagrees.
        if (props.maxDamage() > 0 && props.maxDamage() != stack.getMaxDamage()) {
            // This runs after the component steps, so the registry's cap wins over any damage cap
            // set from aux or NBT.
            stack.set(DataComponents.MAX_DAMAGE, props.maxDamage());
        }
        // The registry's stack limit, clamped to Java's range. A damageable item only takes it
        // when it is 1.
        int maxStack = props.maxStack();
        // A limit of 128 is stored as 99. A limit of 16 on a damageable item is ignored, and a
        // limit of 1 always applies.
        if (maxStack > 0 && maxStack != stack.getMaxStackSize()
                && (maxStack == 1 || !stack.isDamageableItem())) {
            stack.set(DataComponents.MAX_STACK_SIZE, Math.clamp(maxStack, 1, 99));
        }

        if (fallback) {
            // A stand-in shows the Bedrock name and, where the hook has one, its model.
            stack.set(DataComponents.ITEM_NAME, displayName(session, id, props));
            Identifier model = ItemModelHook.model(id);
            if (model != null) {
                stack.set(DataComponents.ITEM_MODEL, model);
            }
            // Items the registry marks as foil get the enchantment glint.
            if (props.foil()) {
                stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
            // This only runs when the registry gave no stack limit; otherwise the limit above has
            // already been set.
            if (maxStack <= 0 && props.maxDamage() > 0) {
                // A damageable stand-in does not stack.
                stack.set(DataComponents.MAX_STACK_SIZE, 1);
            }
            // Data-driven items are only counted; other unmapped ones are noted for debugging.
            if (props.dataDriven()) {
                DebugStats.inc("inventory.customItems");
            } else {
                // Data-driven items are expected to have no Java item, so only other ids count as
                // unmapped.
                noteUnmapped(registry, id, item.getDamage());
            }
        }

        // Keep the identity so an unchanged stack round-trips to the same Bedrock item.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(identity(item)));
        return stack;
    }

    /**
     * Record a Bedrock item with no Java counterpart in the debug stats, and log it when the
     * registry reports the id as newly seen.
     */
    private static void noteUnmapped(BedrockItemRegistry registry, String id, int aux) {
        DebugStats.inc("inventory.unmappedItems");
        // Aux 0 is left off, so the note reads "id" rather than "id:0".
        DebugStats.note("inventory.lastUnmappedItem", aux == 0 ? id : id + ":" + aux);
        // This logs and refreshes the id list only when the registry reports the id as new, so
        // each id is logged at most once.
        if (registry.noteUnmapped(id)) {
            DebugStats.note("inventory.unmappedItemIds", registry.unmappedList());
            Talrorix.LOG.debug("Talrorix inventory: no Java item for Bedrock {} (aux {}); "
                    + "shown as a stand-in", id, aux);
        }
    }

    /**
     * Java stack back to Bedrock, restoring the item the server shipped when the stack still
     * carries it.
     */
    public static ItemData toBedrock(TalrorixSession session, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemData.AIR;
        }
        // Only the count comes from the Java stack. Other component changes are not carried back
        // while the identity tag is present.
        ItemData stored = storedIdentity(session, stack, stack.getCount());
        if (stored != null) {
            return stored;
        }
        // This is reached when there is no identity tag or the stored identifier is no longer
        // known. It rebuilds the item from the Java item and its components.
        return forward(session, stack);
    }

    /** The item in a hotbar slot (0-8), or null for any other slot. */
    public static ItemData heldItem(TalrorixSession session, int hotbarSlot) {
        if (hotbarSlot < 0 || hotbarSlot > 8) {
            return null;
        }
        // The slot index is passed unchanged as the slot of container 0.
        return Inventories.item(session, 0, hotbarSlot);
    }

    /**
     * The Bedrock item a stack still carries, at the given count, or null when it carries none or
     * its identifier is unknown.
     */
    public static ItemData storedIdentity(TalrorixSession session, ItemStack stack, int count) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        CompoundTag root = data.copyTag();
        if (!(root.get(IDENTITY_KEY) instanceof CompoundTag identity)) {
            return null;
        }
        String id = identity.getStringOr("id", "");
        BedrockItemRegistry registry = session.state(BedrockItemRegistry.class);
        ItemDefinition def = registry.definition(session, id);
        if (def == null) {
            return null;
        }
        ItemData.Builder builder = ItemData.builder()
                .definition(def)
                .damage(identity.getIntOr("aux", 0))
                .count(count)
                .canPlace(strings(identity, "place"))
                .canBreak(strings(identity, "break"))
                .usingNetId(false);
        if (identity.get("nbt") instanceof CompoundTag nbt) {
            builder.tag(NbtBridge.toBedrock(nbt));
        }
        // The block definition is set only when one was stored; otherwise it stays unset instead
        // of becoming a definition for id 0.
        if (identity.contains("block")) {
            builder.blockDefinition(blockDefinition(session, identity.getIntOr("block", 0)));
        }
        return builder.build();
    }

    /** The runtime id a stack *places* as a block, or 0 for anything else. */
    public static int blockRuntimeId(ItemData item) {
        // A null item and an item without a block both give 0.
        BlockDefinition block = item == null ? null : item.getBlockDefinition();
        return block == null ? 0 : block.getRuntimeId();
    }

    /**
     * Builds the identity tag under IDENTITY_KEY. Aux 0, block 0, empty NBT and empty place/break
     * lists are left out, and storedIdentity reads each one back with the same default. Count is
     * never stored.
     */
    public static CompoundTag identity(ItemData item) {
        CompoundTag identity = new CompoundTag();
        identity.putString("id", item.getDefinition().getIdentifier());
        if (item.getDamage() != 0) {
            identity.putInt("aux", item.getDamage());
        }
        int block = blockRuntimeId(item);
        if (block != 0) {
            identity.putInt("block", block);
        }
        NbtMap tag = item.getTag();
        if (tag != null && !tag.isEmpty()) {
            identity.put("nbt", NbtBridge.toJava(tag));
        }
        putStrings(identity, "place", item.getCanPlace());
        putStrings(identity, "break", item.getCanBreak());

        CompoundTag root = new CompoundTag();
        root.put(IDENTITY_KEY, identity);
        return root;
    }

    /**
     * Whether two slots hold the same thing, for detecting server corrections.
     *
     * <p>Compares definition, aux, placed block, NBT and placement predicates rather than full
     * {@link ItemData} equality, so counts and net ids do not count as a change.
     */
    public static boolean sameItem(ItemData a, ItemData b) {
        // Two empty slots are the same; an empty slot and a non-empty one are not.
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        // The definitions match if either the runtime id or the identifier agrees. This lets the
        // same identifier under a different runtime id still match.
        if (a.getDefinition().getRuntimeId() != b.getDefinition().getRuntimeId()
                && !a.getDefinition().getIdentifier().equals(b.getDefinition().getIdentifier())) {
            return false;
        }
        if (a.getDamage() != b.getDamage()) {
            return false;
        }
        // A block id of 0 means none was sent, so it cannot tell two stacks apart.
        int blockA = blockRuntimeId(a);
        int blockB = blockRuntimeId(b);
        // For example, blocks 0 and 5 still match, while blocks 5 and 6 do not.
        if (blockA != blockB && blockA != 0 && blockB != 0) {
            return false;
        }
        // Null and empty count as the same absence.
        return Objects.equals(normalized(a.getTag()), normalized(b.getTag()))
                && Arrays.equals(nonNull(a.getCanPlace()), nonNull(b.getCanPlace()))
                && Arrays.equals(nonNull(a.getCanBreak()), nonNull(b.getCanBreak()));
    }

    /** Empty in Bedrock's sense: air, a zero count, or the null definition. */
    public static boolean isEmpty(ItemData item) {
        // A definition with runtime id 0 is empty only when it is also named minecraft:air.
        return item == null || item.getCount() <= 0 || item.getDefinition() == null
                || item.getDefinition() == ItemDefinition.AIR
                || (item.getDefinition().getRuntimeId() == 0
                        && "minecraft:air".equals(item.getDefinition().getIdentifier()));
    }

    /** A stack of the same kind at a different count. */
    public static ItemData withCount(ItemData item, int count) {
        if (count <= 0 || isEmpty(item)) {
            return ItemData.AIR;
        }
        // The same instance is returned when the count is unchanged.
        if (item.getCount() == count) {
            return item;
        }
        return item.toBuilder().count(count).build();
    }

    /** The same item carrying the given net id; a net id of 0 turns net ids off. */
    public static ItemData withNetId(ItemData item, int netId) {
        if (isEmpty(item)) {
            return ItemData.AIR;
        }
        // Net id 0 builds an item with usingNetId false; any other value turns net ids on.
        return item.toBuilder().usingNetId(netId != 0).netId(netId).build();
    }

    /**
     * How much of this item fits in one stack: the registry's limit, 1 for damageable items,
     * otherwise the Java item's own limit capped at 64.
     */
    public static int maxStack(TalrorixSession session, ItemData item) {
        if (isEmpty(item)) {
            return 64;
        }
        String id = item.getDefinition().getIdentifier();
        BedrockItemRegistry.Properties props = session.state(BedrockItemRegistry.class)
                .properties(id);
        // The registry limit is returned as it is. Unlike toJava, nothing clamps it to 99 here.
        if (props.maxStack() > 0) {
            return props.maxStack();
        }
        // Damageable items do not stack.
        if (props.maxDamage() > 0) {
            return 1;
        }
        Item javaItem = resolve(session, item, id);
        if (javaItem == null) {
            return 64;
        }
        // Aux is applied to a throwaway stack, so the limit reflects any components aux sets.
        ItemStack probe = new ItemStack(javaItem);
        ItemComponents.applyAux(session, probe, id, item.getDamage());
        // The result is capped at 64 even when the Java limit allows up to 99.
        return Math.min(64, probe.getMaxStackSize());
    }

    /** A Java stack from a Bedrock NBT item description, or empty when it holds nothing. */
    public static ItemStack fromNbtItem(TalrorixSession session, NbtMap nbt) {
        ItemData data = itemFromNbt(session, nbt);
        return data == null ? ItemStack.EMPTY : toJava(session, data);
    }

    /**
     * A Bedrock NBT item description: {@code Name}, {@code Count}, {@code Damage}, {@code tag}.
     * Returns null for air, an empty stack or an unknown identifier.
     */
    public static ItemData itemFromNbt(TalrorixSession session, NbtMap nbt) {
        String name = nbt.getString("Name", "");
        // A missing Count means 1. Any numeric NBT type is accepted.
        int count = nbt.get("Count") instanceof Number n ? n.intValue() : 1;
        if (name.isEmpty() || count <= 0 || name.equals("minecraft:air")) {
            return null;
        }
        ItemDefinition def = session.state(BedrockItemRegistry.class).definition(session, name);
        if (def == null) {
            ItemComponents.logOnce("NBT item with unknown identifier " + name);
            return null;
        }
        ItemData.Builder builder = ItemData.builder()
                .definition(def)
                .count(count)
                .damage(nbt.get("Damage") instanceof Number n2 ? n2.intValue() : 0);
        if (nbt.get("tag") instanceof NbtMap tag && !tag.isEmpty()) {
            builder.tag(tag);
        }
        return builder.build();
    }

    /** The NBT item form of a Bedrock stack. */
    public static NbtMap toNbtItem(ItemData item) {
        // Count is written as a byte and Damage as a short.
        NbtMapBuilder builder = NbtMap.builder()
                .putString("Name", item.getDefinition().getIdentifier())
                .putByte("Count", (byte) item.getCount())
                .putShort("Damage", (short) item.getDamage());
        if (item.getTag() != null && !item.getTag().isEmpty()) {
            builder.putCompound("tag", item.getTag());
        }
        return builder.build();
    }

    // --- resolution

    /**
     * Resolve a Bedrock item to its Java counterpart, disambiguating by block state and aux.
     *
     * <p>{@code session} may be null, which skips the block-state lookup.
     */
    static Item resolve(TalrorixSession session, ItemData item, String id) {
        List<ItemMappings.JavaTarget> targets = ItemMappings.javaTargets(id);
        if (targets.isEmpty()) {
            return null;
        }
        // With a single target there is nothing to disambiguate, so aux and block state are not
        // consulted.
        if (targets.size() == 1) {
            return targets.getFirst().item();
        }

        // Items whose Java variant depends only on aux.
        if (id.equals("minecraft:arrow")) {
            // Any positive aux, such as 5, gives the tipped arrow; aux 0 or below gives the plain
            // one.
            return item.getDamage() > 0 ? Items.TIPPED_ARROW : Items.ARROW;
        }
        if (id.equals("minecraft:filled_map")) {
            Item explorer = ItemMappings.explorerMap(item.getDamage());
            return explorer != null ? explorer : Items.FILLED_MAP;
        }

        // A stack that places a block carries that state; pick the target covering it.
        int block = blockRuntimeId(item);
        // A null session or a block id of 0 skips this step.
        if (block != 0 && session != null) {
            BlockState state = BlockTranslator.toJava(session, block);
            if (state != null && !state.isAir()) {
                int stateId = Block.getId(state);
                for (ItemMappings.JavaTarget t : targets) {
                    // State ranges are inclusive at both ends.
                    if (t.firstState() <= stateId && stateId <= t.lastState()) {
                        return t.item();
                    }
                }
                // Otherwise the target that is the block's own item.
                Item fromBlock = state.getBlock().asItem();
                for (ItemMappings.JavaTarget t : targets) {
                    if (t.item() == fromBlock) {
                        return fromBlock;
                    }
                }
            }
        }

        // A flattened family: aux is the data value within it.
        int aux = item.getDamage();
        for (ItemMappings.JavaTarget t : targets) {
            // A wildcard only matches aux 0. For targets {A: -1, B: 0} and aux 0, B is chosen. For
            // targets {A: -1, B: 2} and aux 0, A is chosen.
            if (Math.max(t.data(), 0) == aux) {
                // A wildcard (negative data) counts as 0 and is skipped when another target also
                // matches that aux.
                boolean ambiguous = t.data() < 0
                        && targets.stream().filter(o -> Math.max(o.data(), 0) == aux).count() > 1;
                if (!ambiguous) {
                    return t.item();
                }
            }
        }

        // No data match: prefer the target whose Java path equals the Bedrock one.
        String path = Identifier.tryParse(id) == null
                ? id : Identifier.parse(id).getPath();
        // An identifier that does not parse is compared whole against each Java path.
        for (ItemMappings.JavaTarget t : targets) {
            if (BuiltInRegistries.ITEM.getKey(t.item()).getPath().equals(path)) {
                return t.item();
            }
        }
        // As a last resort, the first target in mapping order is used.
        return targets.getFirst().item();
    }

    /** A stand-in for an unmapped item: wearable if it is armour, plain otherwise. */
    private static Item fallbackItem(BedrockItemRegistry.Properties props) {
        String slot = props.wearableSlot();
        if (slot != null) {
            // A wearable slot outside the four armour slots still gets paper.
            return switch (slot) {
                case "slot.armor.head" -> Items.LEATHER_HELMET;
                case "slot.armor.chest" -> Items.LEATHER_CHESTPLATE;
                case "slot.armor.legs" -> Items.LEATHER_LEGGINGS;
                case "slot.armor.feet" -> Items.LEATHER_BOOTS;
                default -> Items.PAPER;
            };
        }
        return Items.PAPER;
    }

    /**
     * The name for an unmapped item.
     *
     * <p>A declared display name is translated when the language has it; an untranslated lang key
     * falls back to a name prettified from the identifier, other text is localized as it is.
     * Without a declared name, the item's lang key is tried before the prettified identifier.
     */
    private static Component displayName(TalrorixSession session, String id, BedrockItemRegistry.Properties props) {
        String pretty = prettyName(id);
        String name = props.displayName();
        if (name != null && !name.isEmpty()) {
            String translated = BedrockText.lookup(session, name);
            if (translated != null) {
                return BedrockText.format(session, translated);
            }
            // A lang key is a dotted identifier with no whitespace and no format codes.
            boolean key = name.indexOf(' ') < 0 && name.indexOf('.') > 0 && name.indexOf('%') < 0;
            // "item.foo.name" counts as a key and shows the prettified identifier. "Fancy Sword"
            // has a space, so it is localized as text.
            return key ? Component.literal(pretty) : BedrockText.localize(session, name);
        }
        Identifier parsed = Identifier.tryParse(id);
        String key = parsed != null && parsed.getNamespace().equals("minecraft")
                ? "item." + parsed.getPath() + ".name" : "item." + id + ".name";
        // For example, minecraft:mob_spawn_egg is looked up as "item.mob_spawn_egg.name", and
        // foo:bar as "item.foo:bar.name".
        String translated = BedrockText.lookup(session, key);
        return translated != null ? BedrockText.format(session, translated) : Component.literal(pretty);
    }

    /** {@code minecraft:mob_spawn_egg} to {@code Mob Spawn Egg}. */
    private static String prettyName(String id) {
        // Without a colon the whole id is used. Dots become spaces too, so "foo:a.b_c" gives "A B
        // C".
        String path = id.substring(id.indexOf(':') + 1).replace('_', ' ').replace('.', ' ');
        StringBuilder out = new StringBuilder(path.length());
        boolean upper = true;
        for (char c : path.toCharArray()) {
            out.append(upper ? Character.toUpperCase(c) : c);
            upper = c == ' ';
        }
        return out.toString();
    }

    private static ItemData forward(TalrorixSession session, ItemStack stack) {
        ItemMappings.BedrockTarget target = ItemMappings.bedrockTarget(stack.getItem());
        // A Java item with no Bedrock target becomes air.
        if (target == null) {
            return ItemData.AIR;
        }
        BedrockItemRegistry registry = session.state(BedrockItemRegistry.class);

        // A light item's level is its block state; Bedrock has one item per level.
        if (stack.is(Items.LIGHT)) {
            BlockItemStateProperties state = stack.get(DataComponents.BLOCK_STATE);
            Integer level = state == null ? null : state.get(LightBlock.LEVEL);
            // A light item with no level in its block state uses 15; level 7 asks for
            // minecraft:light_block_7.
            ItemDefinition light = registry.definition(session,
                    "minecraft:light_block_" + (level == null ? 15 : level));
            // If that definition is missing, the normal mapping below is used instead.
            if (light != null) {
                // The light item carries only definition and count, with no aux, NBT or block
                // definition.
                return ItemData.builder().definition(light).count(stack.getCount()).build();
            }
        }

        ItemDefinition def = registry.definition(session, target.identifier());
        if (def == null) {
            ItemComponents.logOnce("no Bedrock definition for " + target.identifier());
            return ItemData.AIR;
        }
        ItemData.Builder builder = ItemData.builder()
                .definition(def)
                .count(stack.getCount())
                .damage(ItemComponents.auxFor(stack, target.identifier(),
                        target.block() ? 0 : target.data()))
                .tag(ItemComponents.toBedrockNbt(session, stack, target.identifier()));
        if (target.block() && stack.getItem() instanceof BlockItem blockItem) {
            // This uses the block's default state, not any BLOCK_STATE component on the stack.
            int runtimeId = BlockTranslator.toBedrock(session, blockItem.getBlock().defaultBlockState());
            builder.blockDefinition(blockDefinition(session, runtimeId));
        }
        return builder.build();
    }

    /**
     * A block definition for a runtime id, resolved against the live palette when it can be and
     * otherwise a bare definition of the id.
     */
    static BlockDefinition blockDefinition(TalrorixSession session, int runtimeId) {
        // Any runtime failure, a missing registry or an unknown id falls back to a definition that
        // only carries the runtime id.
        try {
            DefinitionRegistry<BlockDefinition> blocks = session.codecHelper().getBlockDefinitions();
            BlockDefinition def = blocks == null ? null : blocks.getDefinition(runtimeId);
            return def != null ? def : (BlockDefinition) () -> runtimeId;
        } catch (RuntimeException e) {
            return (BlockDefinition) () -> runtimeId;
        }
    }

    private static String[] strings(CompoundTag tag, String key) {
        // A missing key, a tag that is not a list, or an empty list all read as no strings. A
        // non-string entry reads as "".
        if (!(tag.get(key) instanceof ListTag list) || list.isEmpty()) {
            return NO_STRINGS;
        }
        String[] out = new String[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.getString(i).orElse("");
        }
        return out;
    }

    private static void putStrings(CompoundTag tag, String key, String[] values) {
        // Null and empty lists write no key, which strings reads back as empty.
        if (values == null || values.length == 0) {
            return;
        }
        ListTag list = new ListTag();
        for (String v : values) {
            list.add(StringTag.valueOf(v));
        }
        tag.put(key, list);
    }

    /** Empty NBT as null, so absent and empty compare equal. */
    private static NbtMap normalized(NbtMap tag) {
        return tag == null || tag.isEmpty() ? null : tag;
    }

    private static String[] nonNull(String[] values) {
        return values == null ? NO_STRINGS : values;
    }

}
