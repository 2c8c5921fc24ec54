package dev.talrorix.translate.pack.client;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.PackContent;
import dev.talrorix.translate.pack.PackOverrides;
import dev.talrorix.translate.pack.model.ClientEntity;
import dev.talrorix.translate.pack.model.Geometry;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jspecify.annotations.Nullable;

import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.Value;

/**
 * Builds the per-frame overlay {@link BedrockEntityRenderState.Part} lists for
 * Java entities from pack client entity overrides and attachables, when the
 * render state is extracted.
 */
public final class PackOverlays {
    private PackOverlays() {
    }

    /**
     * One overlay part together with its bone bindings.
     */
    public record Bound(
        BedrockEntityRenderState.Part part,
        Map<String, String> bindings
    ) {}

    /**
     * Refills {@code state}'s overlay list for this frame.
     */
    public static void extract(LivingEntity entity, LivingEntityRenderState state, float partialTicks) {
        // Render states without the overlay holder have nowhere to keep parts, so nothing is
        // extracted for them.
        if (!(state instanceof PackOverlayHolder holder)) {
            return;
        }
        List<Bound> out = holder.talrorix$packOverlays();
        // Cleared before any early return, so parts from an earlier frame never outlive a pack
        // unload or an empty pack.
        out.clear();
        PackContent content = ClientPacks.drawable();
        if (content == null) {
            return;
        }
        // Nothing to do when the pack has neither overrides nor attachables.
        boolean overrides = anyOverride(content);
        if (!overrides && content.attachables.isEmpty()) {
            return;
        }

        long now = Util.getMillis();
        // Pruning is throttled inside, so calling it every frame is cheap.
        prune(now);
        String owner = ownerIdentifier(entity);
        LayerPlanner.Look look = new LayerPlanner.Look(
            entity.hurtTime > 0,
            entity.isOnFire(),
            state.lightCoords
        );
        // Overrides apply only to vanilla entities, attachables to any.
        ClientEntity override = overrides && PackOverrides.vanilla(owner) ? content.entities.get(owner) : null;
        Set<String> controllers = override == null ? Set.of() : PackOverrides.overlayControllers(content, override);
        if (!controllers.isEmpty()) {
            Override running = OVERRIDES.get(entity.getId());
            // Definitions are compared by reference. Reloaded content yields a new definition
            // object, which rebuilds the instance and drops its old state.
            if (running == null || running.instance.definition != override) {
                running = new Override(new EntityInstance(entity.getId(), override, content, controllers));
                OVERRIDES.put(entity.getId(), running);
                DebugStats.inc("pack.overlays.overrideInstances");
            }
            running.seen = now;
            // The payload identity doubles as the dirty flag.
            PackEntityPayload data = ClientPacks.data(entity.getId());
            if (data != null && data != running.instance.data()) {
                running.instance.update(data);
            }
            // A false result skips drawing for this frame only; the running instance is kept.
            if (ClientPacks.runFrame(running.instance, entity, partialTicks, now)) {
                add(out, running.instance, content, look);
            }
        }
        if (content.attachables.isEmpty()) {
            return;
        }
        for (int i = 0; i < SLOTS.length; i++) {
            attachable(entity, state, i, owner, content, look, now, partialTicks, out);
        }
    }

    /**
     * One equipment slot: gate, build/advance the running attachable, hide
     * the java item, and add the resulting parts.
     */
    private static void attachable(LivingEntity entity, LivingEntityRenderState state, int slot, String owner, PackContent content, LayerPlanner.Look look, long now, float partialTicks, List<Bound> out) {
        ItemStack stack = entity.getItemBySlot(SLOTS[slot]);
        if (stack.isEmpty()) {
            return;
        }
        String item = bedrockItem(stack);
        if (item == null || PackOverrides.vanilla(item)) {
            return;
        }
        ClientEntity attachable = content.attachables.get(item);
        if (attachable == null) {
            return;
        }
        // The entity id goes in the high bits and the slot index (0 to 5) in the low three.
        // Example: entity 7 in head slot 2 gives 7 << 3 | 2 = 58.
        long key = (long) entity.getId() << 3 | slot;
        Worn worn = WORN.get(key);
        // Rebuilt when the attachable definition changes, or when a different item maps to the
        // same attachable, since the scope set up below depends on both.
        if (worn == null || worn.instance.definition != attachable || !worn.item.equals(item)) {
            worn = new Worn(new EntityInstance(entity.getId(), attachable, content), item);
            // Handedness and owner are fixed at build time. A later change of main arm is not seen
            // until the instance is rebuilt.
            setUp(worn.instance, owner, SLOT_NAMES[slot], entity.getMainArm() == HumanoidArm.LEFT);
            WORN.put(key, worn);
            DebugStats.inc("pack.overlays.attachableInstances");
        }
        worn.seen = now;
        // Refreshed every frame: enchantment can change without the slot
        // changing.
        Value enchanted = Value.of(stack.hasFoil());
        worn.instance.variable("is_enchanted", enchanted);
        // Set as both a variable and a query, so either form in pack expressions sees it.
        worn.instance.query("is_enchanted", enchanted);

        String condition = attachable.items().get(item);
        // A missing or blank condition always applies. A failing condition returns before the java
        // item is hidden, so the vanilla item stays visible.
        if (condition != null && !condition.isBlank() && !worn.instance.test(condition)) {
            return;
        }
        // The attachable replaces the java item, even on frames it doesn't draw.
        hideJavaItem(state, SLOTS[slot]);
        if (!ClientPacks.runFrame(worn.instance, entity, partialTicks, now)) {
            return;
        }
        add(out, worn.instance, content, look);
        DebugStats.inc("pack.overlays.attachablesDrawn");
    }

    /**
     * Binds a freshly built instance's attachable-only scope: where the item
     * mounts and who wears it.
     */
    static void setUp(EntityInstance instance, String owner, String slot, boolean leftHanded) {
        instance.context("item_slot", Value.of(slot));
        // Attachables are always drawn in third person here.
        instance.context("is_first_person", Value.of(0.0D));
        instance.query("owner_identifier", Value.of(owner));
        instance.query("is_owner_identifier_any", (Function) (scope, args) -> {
            for (int i = 0; i < args.length(); i++) {
                // Matches each argument in turn, ignoring case. No arguments gives false.
                if (owner.equalsIgnoreCase(args.next().eval().getAsString())) {
                    return Value.of(true);
                }
            }
            return Value.of(false);
        });
        instance.query("item_slot_to_bone_name", (Function) (scope, args) -> {
            // With no argument, the empty slot name falls to the default case and yields an empty
            // bone name.
            String given = args.length() > 0 ? args.next().eval().getAsString() : "";
            return Value.of(boneFor(given, leftHanded));
        });
    }

    /**
     * Which java bone a slot's attachable binds to. Both the short and the
     * Bedrock slot names are understood; hands are mirrored for left-handed
     * entities.
     */
    static String boneFor(String slot, boolean leftHanded) {
        return switch (slot.toLowerCase(Locale.ROOT)) {
            case "main_hand", "slot.weapon.mainhand" -> leftHanded ? "leftitem" : "rightitem";
            case "off_hand", "slot.weapon.offhand" -> leftHanded ? "rightitem" : "leftitem";
            case "head", "slot.armor.head" -> "head";
            // Chest and legs both mount on the body bone; feet mount on the right leg only.
            case "chest", "slot.armor.chest" -> "body";
            case "legs", "slot.armor.legs" -> "body";
            case "feet", "slot.armor.feet" -> "rightleg";
            // Unknown slot names give an empty string, never null.
            default -> "";
        };
    }

    /**
     * Whether any client entity of the content has overlay controllers,
     * cached per content.
     */
    private static PackContent overridesOf;
    private static boolean anyOverride;

    private static boolean anyOverride(PackContent content) {
        // Compared by identity. clear() resets overridesOf so the next call rescans.
        if (overridesOf != content) {
            overridesOf = content;
            anyOverride = false;
            for (ClientEntity entity : content.entities.values()) {
                if (!PackOverrides.overlayControllers(content, entity).isEmpty()) {
                    anyOverride = true;
                    break;
                }
            }
        }
        return anyOverride;
    }

    /**
     * Clears the java item the render state would draw in the given slot.
     */
    private static void hideJavaItem(LivingEntityRenderState state, EquipmentSlot slot) {
        switch (slot) {
            case MAINHAND, OFFHAND -> {
                if (state instanceof ArmedEntityRenderState armed) {
                    // True for the main hand of a right-handed entity or the off hand of a
                    // left-handed one, as recorded in the render state's mainArm.
                    boolean right = (slot == EquipmentSlot.MAINHAND) == (armed.mainArm == HumanoidArm.RIGHT);
                    if (right) {
                        armed.rightHandItemState.clear();
                        armed.rightHandItemStack = ItemStack.EMPTY;
                    } else {
                        armed.leftHandItemState.clear();
                        armed.leftHandItemStack = ItemStack.EMPTY;
                    }
                }
            }
            case HEAD -> {
                state.headItem.clear();
                state.wornHeadType = null;
                state.wornHeadProfile = null;
                if (state instanceof HumanoidRenderState humanoid) {
                    humanoid.headEquipment = ItemStack.EMPTY;
                }
            }
            case CHEST -> {
                if (state instanceof HumanoidRenderState humanoid) {
                    humanoid.chestEquipment = ItemStack.EMPTY;
                }
            }
            case LEGS -> {
                if (state instanceof HumanoidRenderState humanoid) {
                    humanoid.legsEquipment = ItemStack.EMPTY;
                }
            }
            case FEET -> {
                if (state instanceof HumanoidRenderState humanoid) {
                    humanoid.feetEquipment = ItemStack.EMPTY;
                }
            }
        }
    }

    /**
     * Plans one instance's layers and binds the results. Bone bindings are
     * computed once per distinct geometry.
     */
    private static void add(List<Bound> out, EntityInstance instance, PackContent content, LayerPlanner.Look look) {
        List<LayerPlanner.Planned> planned = LayerPlanner.plan(
            instance.layers(),
            ClientPacks::model,
            content,
            instance.pose().copy(),
            look
        );
        if (planned.isEmpty()) {
            return;
        }
        List<BedrockEntityRenderState.Part> parts = new ArrayList<>(planned.size());
        ClientPacks.submitAll(planned, parts);
        // Keyed by identity, so parts sharing one Geometry object also share one bindings map.
        // Bindings are recomputed on every call, not kept across frames.
        Map<Geometry, Map<String, String>> bindings = new IdentityHashMap<>();
        for (BedrockEntityRenderState.Part part : parts) {
            Geometry geometry = part.model().baked().geometry();
            out.add(new Bound(part, bindings.computeIfAbsent(geometry, g -> bindings(instance, g))));
        }
    }

    /**
     * Each bone's binding expression, evaluated against the instance and
     * lowercased; bones without a binding or with a blank result are left
     * out.
     */
    static Map<String, String> bindings(EntityInstance instance, Geometry geometry) {
        Map<String, String> out = new HashMap<>();
        for (Geometry.Bone bone : geometry.bones()) {
            if (bone.binding() == null || bone.binding().isBlank()) {
                continue;
            }
            String target = instance.string(bone.binding());
            // A binding that evaluates to blank is skipped rather than mapped to an empty bone.
            if (!target.isBlank()) {
                out.put(bone.name().toLowerCase(Locale.ROOT), target.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /**
     * The identifier attachable rules answer to: "minecraft:player" for a
     * player, the payload's identifier when one is known, otherwise
     * "minecraft:" + the java type path.
     */
    static String ownerIdentifier(LivingEntity entity) {
        if (entity instanceof Player) {
            return "minecraft:player";
        }
        PackEntityPayload data = ClientPacks.data(entity.getId());
        // A payload identifier takes precedence over the java type, so a translated entity answers
        // to its pack identifier.
        if (data != null && data.identifier() != null) {
            return data.identifier();
        }
        // Always in the minecraft namespace, whatever namespace the type is registered under.
        return "minecraft:" + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
    }

    /**
     * The pack item behind a stack, read from {@code talrorix.id} in its
     * {@code CUSTOM_DATA}, or null. Results are cached per {@code CustomData}
     * instance; the cache is dropped on {@link #clear()}.
     */
    private static final Map<CustomData, String> ITEM_IDS = new IdentityHashMap<>();

    static @Nullable String bedrockItem(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || data.isEmpty()) {
            return null;
        }
        // The cache is keyed by instance, so an equal CustomData held by another stack is looked
        // up afresh.
        String cached = ITEM_IDS.get(data);
        if (cached != null) {
            // An empty string records a stack with no pack id, so misses are cached too. Null from
            // the map means not yet looked up.
            return cached.isEmpty() ? null : cached;
        }
        String id = "";
        if (data.copyTag().get("talrorix") instanceof CompoundTag identity) {
            // Ids are matched lowercased.
            id = identity.getStringOr("id", "").toLowerCase(java.util.Locale.ROOT);
        }
        // The whole cache is dropped past 4096 entries rather than evicting single ones.
        if (ITEM_IDS.size() > 4096) { // bound the cache
            ITEM_IDS.clear();
        }
        ITEM_IDS.put(data, id);
        return id.isEmpty() ? null : id;
    }

    // Running instances, keyed by entity id (and slot for worn items);
    // pruned once unseen for a while, and dropped entirely on clear.
    private static final class Override {
        final EntityInstance instance;
        long seen;

        Override(EntityInstance instance) {
            this.instance = instance;
        }
    }

    private static final class Worn {
        final EntityInstance instance;
        final String item;
        long seen;

        Worn(EntityInstance instance, String item) {
            this.instance = instance;
            this.item = item;
        }
    }

    private static final Int2ObjectMap<Override> OVERRIDES = new Int2ObjectOpenHashMap<>();
    private static final Long2ObjectMap<Worn> WORN = new Long2ObjectOpenHashMap<>();
    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    private static final String[] SLOT_NAMES = {"main_hand", "off_hand", "head", "chest", "legs", "feet"};
    private static final long PRUNE_AFTER_MS = 30_000;
    private static long lastPrune;

    private static void prune(long now) {
        // Runs at most once every 5 seconds, and drops any instance unseen for over 30 seconds.
        // Example: an instance last seen at 10_000 ms goes at the first prune after 40_000 ms.
        if (now - lastPrune < 5_000) {
            return;
        }
        lastPrune = now;
        OVERRIDES.int2ObjectEntrySet().removeIf(e -> now - e.getValue().seen > PRUNE_AFTER_MS);
        WORN.long2ObjectEntrySet().removeIf(e -> now - e.getValue().seen > PRUNE_AFTER_MS);
    }

    static void clear() {
        OVERRIDES.clear();
        WORN.clear();
        ITEM_IDS.clear();
        // Forces anyOverride to rescan the next content, even if the same object comes back.
        overridesOf = null;
    }

    static int size() {
        // Counts running instances only, not cached item ids.
        return OVERRIDES.size() + WORN.size();
    }
}
