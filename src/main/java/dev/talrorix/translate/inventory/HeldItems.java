package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.item.BedrockItemRegistry;
import dev.talrorix.translate.item.ItemTranslator;
import dev.talrorix.translate.movement.AuthInputState;

import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.Identifier;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.PlayerArmorDamageFlag;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.PlayerBlockActionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequest;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.MineBlockAction;
import org.cloudburstmc.protocol.bedrock.packet.BlockPickRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityPickRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerArmorDamagePacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerHotbarPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerStartItemCooldownPacket;

/**
 * Selected hotbar slot, drops, armor durability, item cooldowns, block/entity pick, and the
 * held-item ("mobequipment") channel.
 */
final class HeldItems {

    /**
     * Bedrock cooldown categories whose Java cooldown group is not just the category under the
     * minecraft namespace. Any category missing here gets the namespace added in onCooldown.
     */
    private static final java.util.Map<String, String> COOLDOWN_GROUPS =
            java.util.Map.of("chorusfruit", "minecraft:chorus_fruit");
    /** Lowest protocol at which the swap-offhand input key is used. */
    static final int OFFHAND_PARITY_PROTOCOL = 2259;
    /**
     * Sent as the hotbar slot of every block and entity pick request.
     */
    static final int PICK_MAX_SLOTS = 9;

    private HeldItems() {
    }

    /** The mirror spec for a hotbar slot. */
    static MenuLayout.Spec hotbar(int hotbarSlot) {
        // A hotbar slot has the same index in the Bedrock inventory and in the HOTBAR container,
        // so one value fills both.
        return new MenuLayout.Spec(BSlot.inventory(hotbarSlot), ContainerSlotType.HOTBAR,
                hotbarSlot, MenuLayout.Kind.NORMAL);
    }

    static final MenuLayout.Spec OFFHAND =
            new MenuLayout.Spec(BSlot.OFFHAND, ContainerSlotType.OFFHAND, 1, MenuLayout.Kind.OFFHAND);

    /**
     * Java selected-slot change. Values outside 0-8 are dropped. An open transient container is
     * interrupted only when the slot really changes, but the equipment packet is sent even when it
     * does not.
     */
    static void onSetCarried(InventoryTracker t, int hotbarSlot) {
        if (hotbarSlot < 0 || hotbarSlot > 8) {
            return; // not a hotbar slot — nothing switches
        }
        if (hotbarSlot != t.selectedSlot) {
            TransientInventory.interrupt(t, "hotbar");
        }
        t.selectedSlot = hotbarSlot;
        sendEquipment(t, hotbarSlot);
    }

    static void sendEquipment(InventoryTracker t, int hotbarSlot) {
        MobEquipmentPacket p = new MobEquipmentPacket();
        p.setRuntimeEntityId(t.session.startGame().getRuntimeEntityId());
        // The held stack goes out with net id 0, not the mirrored one.
        p.setItem(ItemTranslator.withNetId(held(t, hotbarSlot), 0));
        p.setInventorySlot(hotbarSlot);
        p.setHotbarSlot(hotbarSlot);
        p.setContainerId(0);
        t.session.sendBedrock(p);
        DebugStats.inc("inventory.heldChanges");
    }

    /**
     * An empty mirrored slot is returned as AIR, so callers never see another empty form.
     */
    static ItemData held(InventoryTracker t, int hotbarSlot) {
        ItemData item = t.item(BSlot.inventory(hotbarSlot));
        return ItemTranslator.isEmpty(item) ? ItemData.AIR : item;
    }

    // ---- server → client -------------------------------------------------------------

    /** Bedrock-initiated selected-slot change — echo it to Java so both sides agree. */
    static void onPlayerHotbar(InventoryTracker t, PlayerHotbarPacket p) {
        // Only a selection change in the player's own inventory (container 0) counts. Other hotbar
        // packets are ignored.
        if (p.getContainerId() != 0 || !p.isSelectHotbarSlot()) {
            return;
        }
        int slot = p.getSelectedHotbarSlot();
        if (slot < 0 || slot > 8) {
            return;
        }
        t.selectedSlot = slot;
        // The selection is set without calling sendEquipment, so nothing is sent back to Bedrock
        // for this change.
        t.session.sendJava(new ClientboundSetHeldSlotPacket(slot));
    }

    /**
     * Server-side equipment update for the local player: an offhand item replaces the mirrored
     * offhand; a non-empty hotbar item replaces the mirrored hotbar slot (an empty one is
     * ignored), and a differing hotbar selection is pushed to Java.
     */
    static void onServerEquipment(InventoryTracker t, MobEquipmentPacket p) {
        if (p.getRuntimeEntityId() != t.session.startGame().getRuntimeEntityId()) {
            return;
        }
        // Container 119 is the offhand. Its item is taken as-is, empty included.
        if (p.getContainerId() == 119) {
            t.mirror.setConfirmed(BSlot.OFFHAND, p.getItem());
            t.rebuildAndPush();
            return;
        }
        if (p.getContainerId() != 0) {
            return;
        }
        int slot = p.getHotbarSlot();
        if (slot < 0 || slot >= 9) {
            return;
        }
        // An empty hotbar item does not clear the mirrored slot, but the view is still rebuilt and
        // pushed.
        if (!ItemTranslator.isEmpty(p.getItem())) {
            t.mirror.setConfirmed(BSlot.inventory(slot), p.getItem());
        }
        t.rebuildAndPush();
        if (slot != t.selectedSlot) {
            // Drag Java to the server's selected slot.
            t.selectedSlot = slot;
            t.session.sendJava(new ClientboundSetHeldSlotPacket(slot));
        }
    }

    // ---- client → server: the player-action (item-transfer) cluster -------------------

    /**
     * DROP_ITEM / DROP_ALL_ITEMS / SWAP_ITEM_WITH_OFFHAND. Each drops/swaps out of the held
     * selection; drops first interrupt any open transient container.
     *
     * @return whether the action was handled here.
     */
    static boolean onPlayerAction(InventoryTracker t, ServerboundPlayerActionPacket p) {
        switch (p.getAction()) {
            case DROP_ITEM -> {
                TransientInventory.interrupt(t, "drop");
                LegacyTransactions.drop(t, t.selectedSlot, 1);
                return true;
            }
            case DROP_ALL_ITEMS -> {
                TransientInventory.interrupt(t, "drop");
                // The count is the largest int, so the drop is not capped by any stack size.
                LegacyTransactions.drop(t, t.selectedSlot, Integer.MAX_VALUE);
                return true;
            }
            case SWAP_ITEM_WITH_OFFHAND -> {
                swapOffhand(t);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private static void swapOffhand(InventoryTracker t) {
        BedrockItemRegistry items = t.session.state(BedrockItemRegistry.class);
        BSlot hotbar = BSlot.inventory(t.selectedSlot);
        ItemData main = t.item(hotbar);
        ItemData off = t.item(BSlot.OFFHAND);
        // With both hands empty there is nothing to swap and no request is sent.
        if (ItemTranslator.isEmpty(main) && ItemTranslator.isEmpty(off)) {
            return;
        }
        // If either non-empty side is not allowed in the offhand, the whole swap is refused. &&
        // binds tighter than ||, so each side is checked on its own.
        if (!ItemTranslator.isEmpty(main) && !items.allowedInOffhand(main.getDefinition().getIdentifier())
                || !ItemTranslator.isEmpty(off) && !items.allowedInOffhand(off.getDefinition().getIdentifier())) {
            DebugStats.inc("inventory.offhandRefused");
            return;
        }
        if (items.offhandParity() && t.session.protocol() >= OFFHAND_PARITY_PROTOCOL) {
            // The swap rides AuthInput as an input flag; the mirror is swapped locally to match.
            if (t.mirror.hasPending()) {
                DebugStats.inc("inventory.offhandRefused");
                return;
            }
            t.session.state(AuthInputState.class).addFlag(PlayerAuthInputData.SWAP_OFFHAND);
            // The confirmed offhand is read before it is overwritten. The offhand then receives
            // main, which is the current view of the hotbar slot, not its confirmed value.
            t.mirror.setConfirmed(hotbar, t.mirror.confirmed(BSlot.OFFHAND));
            t.mirror.setConfirmed(BSlot.OFFHAND, main);
            t.rebuildAndPush();
            DebugStats.inc("inventory.offhandSwapKey");
            return;
        }
        // One empty side moves the whole stack across. Two full sides become a swap. If submit
        // fails, a full resync follows.
        InventoryTracker.RequestBuilder r = t.request();
        if (ItemTranslator.isEmpty(off)) {
            r.place(main.getCount(), hotbar(t.selectedSlot), OFFHAND);
        } else if (ItemTranslator.isEmpty(main)) {
            r.place(off.getCount(), OFFHAND, hotbar(t.selectedSlot));
        } else {
            r.swap(hotbar(t.selectedSlot), OFFHAND);
        }
        if (!TransientInventory.submit(t, List.of(r), true)) {
            t.resync();
        }
    }

    /**
     * Middle-click pick: Java asks for the targeted world block's item; forward it as a
     * Bedrock block pick request.
     */
    static void onPickBlock(InventoryTracker t, ServerboundPickItemFromBlockPacket p) {
        TransientInventory.interrupt(t, "pick"); // the placement may move items
        BlockPickRequestPacket pick = new BlockPickRequestPacket();
        pick.setBlockPosition(Vector3i.from(p.pos().getX(), p.pos().getY(), p.pos().getZ()));
        pick.setAddUserData(p.includeData());
        pick.setHotbarSlot(PICK_MAX_SLOTS);
        t.session.sendBedrock(pick);
    }

    /** Middle-click pick of an entity (same shape, by unique id). */
    static void onPickEntity(InventoryTracker t, ServerboundPickItemFromEntityPacket p) {
        // -1 means the entity has no known unique id. Such a pick is dropped before any container
        // is interrupted.
        long unique = t.session.state(EntityTracker.class).uniqueId(p.id());
        if (unique == -1L) {
            return;
        }
        TransientInventory.interrupt(t, "pick");
        EntityPickRequestPacket pick = new EntityPickRequestPacket();
        pick.setRuntimeEntityId(unique);
        pick.setHotbarSlot(PICK_MAX_SLOTS);
        pick.setWithData(p.includeData());
        t.session.sendBedrock(pick);
    }

    /** A Bedrock item cooldown starts: mirror it as a Java cooldown group. */
    static void onCooldown(InventoryTracker t, PlayerStartItemCooldownPacket p) {
        String category = p.getItemCategory();
        // A null or empty category starts no Java cooldown.
        if (category == null || category.isEmpty()) {
            return;
        }
        // "chorusfruit" becomes "minecraft:chorus_fruit", "ender_pearl" becomes
        // "minecraft:ender_pearl", and "mod:x" is kept as-is.
        String id = COOLDOWN_GROUPS.getOrDefault(
                category, category.contains(":") ? category : "minecraft:" + category);
        // An id that does not parse starts no cooldown. A negative duration is clamped to 0.
        Identifier key = Identifier.tryParse(id);
        if (key != null) {
            t.session.sendJava(new ClientboundCooldownPacket(key, Math.max(0, p.getCooldownDuration())));
        }
    }

    /** Armor durability: apply the server's per-flagged-slot damage to the mirrored armor. */
    static void onArmorDamage(InventoryTracker t, PlayerArmorDamagePacket p) {
        // Flag i, armor slot i and getDamage()[i] line up by position. At most four slots are
        // checked.
        PlayerArmorDamageFlag[] flags = PlayerArmorDamageFlag.values();
        for (int i = 0; i < 4 && i < flags.length; i++) {
            if (!p.getFlags().contains(flags[i])) {
                continue;
            }
            BSlot slot = BSlot.armor(i);
            ItemData equip = t.mirror.confirmed(slot);
            if (ItemTranslator.isEmpty(equip)) {
                continue;
            }
            // Damage is added to the stored value, for example 10 already stored plus 3 from the
            // server gives 13.
            int damage = Workstations.intTag(equip, "Damage") + p.getDamage()[i];
            NbtMap tag = (equip.getTag() == null ? NbtMap.builder() : equip.getTag().toBuilder())
                    .putInt("Damage", damage).build();
            t.mirror.setConfirmed(slot, equip.toBuilder().tag(tag).build());
        }
        // Rebuilt and pushed even when no flagged slot held an item.
        t.rebuildAndPush();
    }

    // ---- Stack Request API: mining durability (mine_block) ----------------------------

    /**
     * With server-authoritative block breaking, reports the held tool's durability through one
     * {@code mine_block} request whenever the client predicted a destroy this tick and no
     * other item stack request already rides this tick's input.
     */
    static void onTickEnd(InventoryTracker t) {
        if (!t.session.startGame().isServerAuthoritativeBlockBreaking()) {
            return;
        }
        AuthInputState input = t.session.state(AuthInputState.class);
        // Only one item stack request can ride a tick's input, so an existing one wins.
        if (input.itemStackRequest != null) {
            return; // a request already rides this tick's input
        }
        boolean destroyed = false;
        for (PlayerBlockActionData a : input.blockActions) {
            if (a.getAction() == PlayerActionType.BLOCK_PREDICT_DESTROY) {
                destroyed = true;
            }
        }
        if (!destroyed) {
            return;
        }
        int hotbarSlot = t.selectedSlot;
        ItemData held = t.item(BSlot.inventory(hotbarSlot));
        if (ItemTranslator.isEmpty(held)) {
            return;
        }
        int maxDurability = ItemTranslator.toJava(t.session, held).getMaxDamage();
        // Items with no maximum damage have no durability to report.
        if (maxDurability <= 0) {
            return;
        }
        int damage = Workstations.intTag(held, "Damage");
        int requestId = t.mirror.nextRequestId();
        // This is the durability left after this break, for example max 250 with Damage 10 gives
        // 250 - 10 - 1 = 239. It never goes below 0.
        ItemStackRequestAction[] actions = {new MineBlockAction(hotbarSlot,
                Math.max(0, maxDurability - damage - 1),
                t.mirror.netFor(BSlot.inventory(hotbarSlot)))};
        input.itemStackRequest = new ItemStackRequest(requestId, actions, new String[0], null);
        // The pending entry keeps the held stack as it was before the request, keyed by its hotbar
        // slot.
        t.mirror.addPending(new Mirror.Pending(requestId, actions,
                Map.of(BSlot.inventory(hotbarSlot), held), Map.of(), t.tick), t.simulation);
        DebugStats.inc("inventory.mineBlock");
        DebugStats.inc("inventory.requests");
    }
}
