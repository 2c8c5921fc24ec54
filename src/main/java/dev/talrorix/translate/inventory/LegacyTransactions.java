package dev.talrorix.translate.inventory;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.item.ItemTranslator;

import java.util.List;
import java.util.Map;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftCreativeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.DestroyAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.RecipeItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryActionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventorySource;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryTransactionType;
import org.cloudburstmc.protocol.bedrock.packet.InventoryTransactionPacket;

/**
 * Sends the net effect of a simulated request batch as a legacy {@code InventoryTransaction} packet: one
 * {@code before→after} action per changed slot, plus the dropped items.
 *
 * <p>Recipe actions have no legacy form; a batch containing one is not sent and triggers a resync instead.
 */
final class LegacyTransactions {
	private LegacyTransactions() {}

	/**
	 * Recipe actions are checked across the whole batch before anything is built, so a crafting
	 * batch sends nothing, touches no mirror state and only resyncs.
	 */
	static void send(InventoryTracker t, RequestSimulator.Result result, ItemStackRequestAction[] actions) {
		// A crafting batch cannot be expressed as a legacy transaction, so ask the server for the real
		// inventory instead.
		for (ItemStackRequestAction action : actions) {
			if (action instanceof RecipeItemStackRequestAction) {
				Talrorix.LOG.debug("Talrorix inventory: crafting on a client-authoritative server is not translated; resyncing");
				DebugStats.inc("inventory.legacyCraftRefused");
				t.resync();
				return;
			}
		}
		InventoryTransactionPacket packet = new InventoryTransactionPacket();
		packet.setTransactionType(InventoryTransactionType.NORMAL);
		packet.setLegacyRequestId(0);
		for (ItemStackRequestAction action : actions) {
			if (action instanceof CraftCreativeAction c) {
				// Taking from the creative catalogue: the creative source gives the item, with nothing taken back.
				ItemData created = t.creative.item(c.getCreativeItemNetworkId());
				// An unknown creative network id adds no action, but the slot changes of the batch
				// are still sent.
				if (created != null) {
					packet.getActions().add(new InventoryActionData(
						InventorySource.fromCreativeInventory(), 0, created, ItemData.AIR));
				}
			} else if (action instanceof DestroyAction d) {
				// Destroying a stack: the creative source receives the destroyed count of the slot's item.
				ItemData item = t.item(BSlot.of(d.getSource()));
				packet.getActions().add(new InventoryActionData(
					InventorySource.fromCreativeInventory(), 0, ItemData.AIR, ItemTranslator.withCount(item, d.getCount())));
			}
		}
		for (Map.Entry<BSlot, ItemData> e : result.after().entrySet()) {
			BSlot slot = e.getKey();
			// Created-output and dynamic slots are not sent as slot changes.
			if (slot.isCreatedOutput() || slot.area() == BSlot.Area.DYNAMIC) continue;
			ItemData before = t.item(slot);
			// Unchanged slots add no action, so a batch whose net effect is nothing can leave the
			// packet empty.
			if (Mirror.sameView(before, e.getValue())) continue;
			// The source names the window the slot lives in: fixed ids for the player's own areas, the open
			// container's window otherwise.
			int window = switch (slot.area()) {
				case INVENTORY -> 0;
				case OFFHAND -> 119;
				case ARMOR -> 120;
				case UI -> 124;
				// With no open container the window falls back to -1.
				default -> t.open == null ? -1 : t.open.windowId;
			};
			packet.getActions().add(new InventoryActionData(
				InventorySource.fromContainerWindowId(window), slot.slot(), before, e.getValue()));
		}
		for (ItemData dropped : result.dropped()) {
			packet.getActions().add(new InventoryActionData(
				InventorySource.fromWorldInteraction(InventorySource.Flag.DROP_ITEM), 0, ItemData.AIR, dropped));
		}

		// An empty packet is not sent, and neither the mirror nor the counter is updated.
		if (packet.getActions().isEmpty()) return;
		t.session.sendBedrock(packet);
		// Optimistic: the server applies the same actions, so our after-state is treated as confirmed.
		for (Map.Entry<BSlot, ItemData> e : result.after().entrySet()) {
			// Only created-output entries are left out here; dynamic slots are confirmed even
			// though no action was sent for them.
			if (!e.getKey().isCreatedOutput()) t.mirror.setConfirmed(e.getKey(), e.getValue());
		}
		t.rebuildAndPush();
		DebugStats.inc("inventory.legacyTransactions");
	}

	/**
	 * Drops up to {@code count} items from inventory {@code slot} straight into the world, in a single
	 * transaction.
	 */
	static void drop(InventoryTracker t, int slot, int count) {
		BSlot held = BSlot.inventory(slot);
		ItemData before = t.item(held);
		// An empty slot drops nothing and sends no packet.
		if (ItemTranslator.isEmpty(before)) return;
		// The drop is capped at the stack size: asking for 64 from a stack of 10 drops 10 and
		// leaves a count of 0.
		int n = Math.min(count, before.getCount());
		ItemData after = ItemTranslator.withCount(before, before.getCount() - n);

		// Both actions go out together: the slot depletion and the world drop form one transaction.
		InventoryTransactionPacket packet = new InventoryTransactionPacket();
		packet.setTransactionType(InventoryTransactionType.NORMAL);
		packet.setLegacyRequestId(0);
		packet.getActions().addAll(List.of(
			new InventoryActionData(
				InventorySource.fromContainerWindowId(0), slot, before, after),
			new InventoryActionData(
				InventorySource.fromWorldInteraction(InventorySource.Flag.DROP_ITEM),
				0, ItemData.AIR, ItemTranslator.withNetId(ItemTranslator.withCount(before, n), 0))));
		t.session.sendBedrock(packet);
		// Show the depletion immediately instead of waiting for the server.
		t.mirror.setConfirmed(held, after);
		// Unlike send, this rebuilds the mirror from the simulation without a rebuild-and-push.
		t.mirror.rebuild(t.simulation);
		DebugStats.inc("inventory.drops");
	}
}
