package dev.talrorix.translate.item;

import dev.talrorix.session.TalrorixSession;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemVersion;
import org.cloudburstmc.protocol.common.DefinitionRegistry;

/**
 * The Bedrock item definitions the server declared, indexed by runtime id and identifier, with
 * the properties parsed from their component data. Also answers whether an item may be held in
 * the offhand.
 */
public final class BedrockItemRegistry {
    /**
     * Item properties decoded from a definition's component NBT. Only the fields the translators
     * consult are lifted out.
     */
    public record Properties(int maxStack, int maxDamage, boolean allowOffhand, String displayName,
            String icon, Set<String> tags, String wearableSlot, boolean handEquipped,
            boolean foil, boolean dataDriven) {
        static final Properties NONE = new Properties(0, 0, false, null, null, Set.of(), null, false, false, false);
    }

    /** Vanilla items that are always allowed in the offhand. */
    public static final Set<String> VANILLA_OFFHAND = Set.of(
            "minecraft:shield", "minecraft:totem_of_undying", "minecraft:arrow",
            "minecraft:firework_rocket", "minecraft:filled_map", "minecraft:empty_map",
            "minecraft:nautilus_shell", "minecraft:sparkler", "minecraft:spectral_arrow");

    private final Int2ObjectMap<ItemDefinition> byId = new Int2ObjectOpenHashMap<>();
    private final Map<String, ItemDefinition> byName = new HashMap<>();
    private final Map<String, Properties> properties = new HashMap<>();
    private boolean offhandParity;
    private final Set<String> unmapped = new LinkedHashSet<>();

    /** Replaces the catalogue with the given definitions. */
    public void install(final List<ItemDefinition> definitions) {
        byId.clear();
        byName.clear();
        properties.clear();
        for (final ItemDefinition def : definitions) {
            byId.put(def.getRuntimeId(), def);
            // A repeated identifier or runtime id replaces the earlier definition in that index.
            byName.put(def.getIdentifier(), def);
            final Properties p = parse(def);
            // parse returns the NONE instance itself for items with nothing to record. This
            // identity check therefore keeps them out of the map, and properties() supplies NONE
            // for them on lookup.
            if (p != Properties.NONE) properties.put(def.getIdentifier(), p);
        }
    }

    public boolean isEmpty() {
        return byName.isEmpty();
    }

    /** When enabled, every item is allowed in the offhand. */
    public void setOffhandParity(final boolean enabled) {
        offhandParity = enabled;
    }

    public boolean offhandParity() {
        return offhandParity;
    }

    /**
     * Records an identifier that had no mapping, keeping at most 32. Returns whether the
     * identifier was newly noted.
     */
    boolean noteUnmapped(final String identifier) {
        // Once 32 are held the add is skipped, so a new identifier then returns false and is never
        // listed. A repeated identifier also returns false.
        return unmapped.size() < 32 && unmapped.add(identifier);
    }

    /** The noted identifiers, comma-joined in the order they were noted. */
    String unmappedList() {
        return String.join(",", unmapped);
    }

    /**
     * The definition of a Bedrock identifier. Falls back to the session's codec item registry when
     * the catalogue has none; {@code null} if neither knows it or the lookup fails.
     */
    public ItemDefinition definition(final TalrorixSession session, final String identifier) {
        final ItemDefinition def = byName.get(identifier);
        // A catalogue hit, or a null session, ends the lookup. The codec registry is consulted
        // only for identifiers the catalogue lacks.
        if (def != null || session == null) return def;
        try {
            final DefinitionRegistry<ItemDefinition> registry = session.codecHelper().getItemDefinitions();
            return registry == null ? null : registry.getDefinition(identifier);
        } catch (RuntimeException e) {
            // Any runtime failure of the codec lookup is reported as unknown rather than thrown.
            return null;
        }
    }

    public ItemDefinition definition(final TalrorixSession session, final int runtimeId) {
        final ItemDefinition def = byId.get(runtimeId);
        if (def != null || session == null) return def;
        try {
            final DefinitionRegistry<ItemDefinition> registry = session.codecHelper().getItemDefinitions();
            return registry == null ? null : registry.getDefinition(runtimeId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Properties properties(final String identifier) {
        final Properties p = properties.get(identifier);
        return p == null ? Properties.NONE : p;
    }

    /**
     * Whether {@code identifier} may be held in the offhand: always when offhand parity is on,
     * otherwise for the vanilla offhand items and items whose components allow it.
     */
    public boolean allowedInOffhand(final String identifier) {
        if (offhandParity) return true;
        // Offhand parity short-circuits both the vanilla list and the component flag.
        return VANILLA_OFFHAND.contains(identifier) || properties(identifier).allowOffhand();
    }

    /** Membership in a mapped item tag or in the item's own declared tags. */
    public boolean hasTag(final String identifier, final String tag) {
        return ItemMappings.hasTag(identifier, tag) || properties(identifier).tags().contains(tag);
    }

    /** Identifiers whose own declared tags include {@code tag}. */
    public Set<String> customTagMembers(final String tag) {
        final Set<String> out = new HashSet<>();
        for (final Map.Entry<String, Properties> e : properties.entrySet()) {
            if (e.getValue().tags().contains(tag)) out.add(e.getKey());
        }
        return out;
    }

    private static Properties parse(final ItemDefinition def) {
        final NbtMap data = def.getComponentData();
        if (data == null || data.isEmpty()) {
            // With no component data, a data-driven item still gets a record so its dataDriven
            // flag is kept. Any other item gets NONE.
            return def.getVersion() == ItemVersion.DATA_DRIVEN
                    ? new Properties(0, 0, false, null, null, Set.of(), null, false, false, true)
                    : Properties.NONE;
        }
        final NbtMap components = data.getCompound("components", NbtMap.EMPTY);
        final NbtMap itemProperties = components.getCompound("item_properties", NbtMap.EMPTY);

        int maxStack = number(itemProperties, "max_stack_size", 0);
        final NbtMap stackComponent = components.getCompound("minecraft:max_stack_size", NbtMap.EMPTY);
        // The minecraft:max_stack_size component overrides item_properties only when it carries a
        // value. For example, 64 in item_properties and 16 in the component yields 16.
        if (stackComponent.containsKey("value")) maxStack = number(stackComponent, "value", maxStack);

        final int maxDamage = number(components.getCompound("minecraft:durability", NbtMap.EMPTY),
                "max_durability", 0);

        boolean offhand = itemProperties.getBoolean("allow_off_hand", false);
        final NbtMap offhandComponent = components.getCompound("minecraft:allow_off_hand", NbtMap.EMPTY);
        // Same precedence as the stack size: the component value wins when present.
        if (offhandComponent.containsKey("value")) offhand = offhandComponent.getBoolean("value", offhand);

        final String displayName = components.getCompound("minecraft:display_name", NbtMap.EMPTY)
                .getString("value", null);

        final NbtMap icon = itemProperties.getCompound("minecraft:icon", NbtMap.EMPTY);
        String iconName = icon.getCompound("textures", NbtMap.EMPTY).getString("default", null);
        // textures.default is preferred. A plain texture string is the fallback.
        if (iconName == null && icon.get("texture") instanceof String s) iconName = s;

        final Set<String> tags = new HashSet<>();
        // Tags are the union of both key spellings, read from both the components compound and the
        // top level, plus the minecraft:tags component. Repeats collapse in the set.
        for (final String key : new String[] {"item_tags", "tags"}) {
            tags.addAll(components.getList(key, NbtType.STRING, List.of()));
            tags.addAll(data.getList(key, NbtType.STRING, List.of()));
        }
        final NbtMap tagComponent = components.getCompound("minecraft:tags", NbtMap.EMPTY);
        tags.addAll(tagComponent.getList("tags", NbtType.STRING, List.of()));

        final String wearable = components.getCompound("minecraft:wearable", NbtMap.EMPTY)
                .getString("slot", null);
        final boolean handEquipped = itemProperties.getBoolean("hand_equipped", false);
        final boolean foil = itemProperties.getBoolean("foil", false)
                || components.getCompound("minecraft:glint", NbtMap.EMPTY).getBoolean("value", false);

        return new Properties(maxStack, maxDamage, offhand, displayName, iconName,
                Set.copyOf(tags), wearable, handEquipped, foil,
                def.getVersion() == ItemVersion.DATA_DRIVEN || def.isComponentBased());
    }

    private static int number(final NbtMap map, final String key, final int fallback) {
        // Any NBT numeric type is accepted and narrowed with intValue. A missing key or a
        // non-number gives the fallback.
        return map.get(key) instanceof Number n ? n.intValue() : fallback;
    }
}
