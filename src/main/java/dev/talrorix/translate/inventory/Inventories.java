package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.item.ItemTranslator;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * The inventory-state accessors the mod layer reads: selected hotbar slot, the mirrored
 * view of the player's slots, the held-item prediction, and the explicit refresh-all trigger.
 */
public final class Inventories {

    private Inventories() {
    }

    /** The selected hotbar slot (0-8). */
    public static int selectedSlot(TalrorixSession session) {
        return InventoryTracker.of(session).selectedSlot;
    }

    /** The held item: the mirrored view at the selected hotbar slot. */
    public static ItemData heldItem(TalrorixSession session) {
        InventoryTracker tracker = InventoryTracker.of(session);
        // Reads the mirrored view, which can differ from the confirmed stack while requests are
        // pending.
        return tracker.item(BSlot.inventory(tracker.selectedSlot));
    }

    /** The mirrored view at the offhand slot. */
    public static ItemData offhandItem(TalrorixSession session) {
        return InventoryTracker.of(session).item(BSlot.OFFHAND);
    }

    /**
     * A mirrored view lookup by Bedrock (containerId, slot) coordinates: own inventory (0),
     * offhand (119), armor (120) and UI (124). Anything else reads as {@link ItemData#AIR}.
     */
    public static ItemData item(TalrorixSession session, int containerId, int slot) {
        InventoryTracker tracker = InventoryTracker.of(session);
        // The slot index is passed to BSlot unchecked. Only the container id is filtered here.
        return switch (containerId) {
            case 0 -> tracker.item(BSlot.inventory(slot));
            case 119 -> tracker.item(BSlot.OFFHAND);
            case 120 -> tracker.item(BSlot.armor(slot));
            case 124 -> tracker.item(BSlot.ui(slot));
            default -> ItemData.AIR;
        };
    }

    /**
     * Whether the inventory or a container that is not about to close is open right now.
     */
    public static boolean screenOpen(TalrorixSession session) {
        InventoryTracker tracker = InventoryTracker.of(session);
        // && binds first: an open container counts only when it is not pending close.
        // inventoryOpen alone is enough.
        return tracker.inventoryOpen || tracker.open != null && !tracker.open.pendingClose;
    }

    /** Whether the selected stack's Bedrock identifier is exactly {@code bedrockIdentifier}. */
    public static boolean holding(TalrorixSession session, String bedrockIdentifier) {
        ItemData held = heldItem(session);
        // An empty hand never matches, whatever identifier is asked for.
        return !ItemTranslator.isEmpty(held) && held.getDefinition().getIdentifier().equals(bedrockIdentifier);
    }

    /**
     * Predicts the Bedrock side of a local held-item change. Only when both the confirmed and
     * the current view still show {@code before} is the confirmed hotbar view updated to
     * {@code after}, keeping the confirmed stack's identity when it is the same item.
     */
    public static void predictHeldChange(TalrorixSession session, int hotbarSlot,
                                         ItemData before, ItemData after) {
        // A slot outside 0-8 or a null after is ignored.
        if (hotbarSlot < 0 || hotbarSlot > 8 || after == null) {
            return;
        }
        InventoryTracker tracker = InventoryTracker.of(session);
        BSlot slot = BSlot.inventory(hotbarSlot);
        ItemData confirmed = tracker.mirror.confirmed(slot);
        // Both the confirmed stack and the current view must still equal before. Otherwise a
        // pending request or server update may already have changed the slot.
        if (!Mirror.sameView(confirmed, before) || !Mirror.sameView(tracker.item(slot), before)) {
            return; // ambiguous — leave whatever Bedrock showed
        }
        ItemData next;
        if (ItemTranslator.isEmpty(after)) {
            next = ItemData.AIR;
        } else if (ItemTranslator.sameItem(after, confirmed)) {
            next = ItemTranslator.withCount(confirmed, after.getCount());
        } else {
            next = ItemTranslator.withNetId(after, 0);
        }
        tracker.mirror.setConfirmed(slot, next);
        // Only the view is rebuilt here. Nothing is pushed to Java.
        tracker.mirror.rebuild(tracker.simulation);
        DebugStats.inc("inventory.heldPredictions");
    }

    /**
     * Refresh-all: resyncs the inventory, resends the creative catalog if one is held, and
     * resends the recipe book.
     */
    public static void refreshAll(TalrorixSession session) {
        InventoryTracker tracker = InventoryTracker.of(session);
        tracker.resync();
        // The creative catalog is resent only if one has been received.
        if (tracker.creative.hasCatalog()) {
            tracker.creative.sendCatalog();
        }
        tracker.recipeBook.send();
        DebugStats.inc("inventory.refreshAll");
    }
}
