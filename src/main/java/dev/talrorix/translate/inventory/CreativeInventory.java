package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.item.BedrockItemRegistry;
import dev.talrorix.translate.item.ItemTranslator;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.world.item.ItemStack;

import org.cloudburstmc.protocol.bedrock.data.inventory.CreativeItemCategory;
import org.cloudburstmc.protocol.bedrock.data.inventory.CreativeItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.CreativeItemGroup;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.packet.CreativeContentPacket;

/**
 * The creative catalog for one Bedrock session, and the creative-mode slot and cursor packets that
 * act on it. A component of {@link InventoryTracker}, whose slots and requests it uses.
 */
final class CreativeInventory {
	private final InventoryTracker tracker;

	/** NetId to catalog item, with its count set to one. */
	private final Int2ObjectMap<ItemData> byNetId = new Int2ObjectOpenHashMap<>();
	/** Identifier to NetIds, in catalog order, for finding a held item in the catalog again. */
	private final Map<String, List<Integer>> byIdentifier = new HashMap<>();
	/** The catalog in the order the server sent it, each item with its creative category. */
	private final List<CatalogEntry> catalog = new ArrayList<>();

	CreativeInventory(InventoryTracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * Replaces the catalog outright with the packet's contents and sends it on to the client.
	 */
	void onContent(CreativeContentPacket packet) {
		// All three indexes are cleared together, so a packet with no usable items leaves
		// hasCatalog false and every lookup empty.
		byNetId.clear();
		byIdentifier.clear();
		catalog.clear();
		List<CreativeItemGroup> groups = packet.getGroups();
		for (CreativeItemData entry : packet.getContents()) {
			// Catalog items are stored with a count of one, so each one describes an item rather
			// than a stack size.
			ItemData item = ItemTranslator.withCount(entry.getItem(), 1);
			// Empty entries get no NetId mapping, so item() returns null for their NetIds.
			if (ItemTranslator.isEmpty(item)) {
				continue;
			}
			byNetId.put(entry.getNetId(), item);
			byIdentifier
					.computeIfAbsent(item.getDefinition().getIdentifier(), k -> new ArrayList<>())
					.add(entry.getNetId());
			// An entry without a valid group counts as a general item.
			CreativeItemCategory category = entry.getGroupId() >= 0 && entry.getGroupId() < groups.size()
					? groups.get(entry.getGroupId()).getCategory()
					: CreativeItemCategory.ITEMS;
			catalog.add(new CatalogEntry(item, category));
		}
		sendCatalog();
		DebugStats.add("inventory.creativeItems", byNetId.size());
	}

	/** Writes the catalog to the client mod as Java stacks, sorted into four tabs by category. */
	void sendCatalog() {
		List<ItemStack> construction = new ArrayList<>();
		List<ItemStack> nature = new ArrayList<>();
		List<ItemStack> equipment = new ArrayList<>();
		List<ItemStack> items = new ArrayList<>();
		for (CatalogEntry entry : catalog) {
			ItemStack javaStack = tracker.localJava(entry.item());
			switch (entry.category()) {
				case CONSTRUCTION -> construction.add(javaStack);
				case NATURE -> nature.add(javaStack);
				case EQUIPMENT -> equipment.add(javaStack);
				// Everything else lands in the general items tab.
				case ITEMS, ALL, UNDEFINED -> items.add(javaStack);
			}
		}
		tracker.session.sendJava(new ClientboundCustomPayloadPacket(
				new InventoryPayloads.CreativeCatalog(construction, nature, equipment, items)));
	}

	boolean hasCatalog() {
		return !catalog.isEmpty();
	}

	/** The catalog item behind a NetId, or null. */
	ItemData item(int netId) {
		return byNetId.get(netId);
	}

	/**
	 * The catalog NetId of {@code item}, or 0 when the catalog does not contain it.
	 */
	int netIdFor(ItemData item) {
		if (ItemTranslator.isEmpty(item)) {
			return 0;
		}
		List<Integer> ids = byIdentifier.get(item.getDefinition().getIdentifier());
		if (ids == null) {
			return 0;
		}
		for (int id : ids) {
			// When several NetIds share an identifier, the first exact match in catalog order
			// wins.
			if (ItemTranslator.sameItem(byNetId.get(id), item)) {
				return id;
			}
		}
		// Without an exact match, only an item carrying no NBT falls back to matching by damage.
		boolean plain = item.getTag() == null || item.getTag().isEmpty();
		if (!plain) {
			return 0;
		}
		// The damage fallback also takes the first NetId in catalog order whose damage is equal.
		for (int id : ids) {
			if (byNetId.get(id).getDamage() == item.getDamage()) {
				return id;
			}
		}
		return 0;
	}

	/**
	 * A creative-mode slot set from the Java client, turned into Bedrock requests; one that cannot
	 * be carried out ends in a resync.
	 */
	void onSetSlot(ServerboundSetCreativeModeSlotPacket packet) {
		if (!tracker.creativeMode()) {
			// Not in creative on the Bedrock side: put the client back on the server's state.
			tracker.resync();
			return;
		}
		int slotNum = packet.slotNum();
		ItemData want = ItemTranslator.toBedrock(tracker.session, packet.itemStack());
		ItemData cursor = tracker.item(BSlot.CURSOR);
		// A negative slot number is treated as dropping the stack, not setting a slot.
		if (slotNum < 0) {
			drop(want, cursor);
			return;
		}
		// Only mapped slots that are neither crafting input nor output can be set; others are ignored.
		MenuLayout.Spec spec = tracker.inventoryLayout.spec(slotNum);
		if (spec.slot() == null || spec.kind() == MenuLayout.Kind.OUTPUT
				|| spec.kind() == MenuLayout.Kind.INPUT) {
			return;
		}
		ItemData have = tracker.item(spec.slot());
		if (Mirror.sameView(want, have)) {
			return;
		}
		if (spec.kind() == MenuLayout.Kind.OFFHAND && !ItemTranslator.isEmpty(want)
				&& !tracker.session.state(BedrockItemRegistry.class).allowedInOffhand(want.getDefinition().getIdentifier())) {
			// Bedrock does not allow this item in the offhand.
			tracker.resync();
			return;
		}
		// When the slot is being cleared there is no wanted item, so the stack limit comes from
		// the item being removed.
		int max = ItemTranslator.maxStack(tracker.session, ItemTranslator.isEmpty(want) ? have : want);
		List<InventoryTracker.RequestBuilder> requests = new ArrayList<>();
		InventoryTracker.RequestBuilder r = tracker.request();
		if (ItemTranslator.isEmpty(want)) {
			// Removed items go to the cursor only if it is empty or holds the same item with room
			// to spare. For example, with a cursor of 40, a slot of 30 and a max of 64, the total
			// would be 70, so the slot is destroyed instead.
			if (!ItemTranslator.isEmpty(cursor) && (!ItemTranslator.sameItem(cursor, have)
					|| cursor.getCount() + have.getCount() > max)) {
				r.destroy(have.getCount(), spec);
			} else {
				r.take(have.getCount(), spec, ClickTranslator.CURSOR);
			}
			requests.add(r);
		} else if (!ItemTranslator.isEmpty(have) && !ItemTranslator.sameItem(have, want)) {
			if (!ItemTranslator.isEmpty(cursor) && Mirror.sameView(cursor, want)) {
				// The wanted stack is already on the cursor: exchange it with the slot.
				r.swap(spec, ClickTranslator.CURSOR);
				requests.add(r);
			} else {
				// Different item: empty the slot, then fill it from the cursor or create it.
				r.destroy(have.getCount(), spec);
				requests.add(r);
				if (!ItemTranslator.isEmpty(cursor) && ItemTranslator.sameItem(cursor, want)
						&& cursor.getCount() >= want.getCount()) {
					requests.add(tracker.request().place(want.getCount(), ClickTranslator.CURSOR, spec));
				} else {
					InventoryTracker.RequestBuilder create = ClickTranslator.creativeCreate(tracker, want, want.getCount(), spec);
					if (create == null) {
						tracker.resync();
						return;
					}
					requests.add(create);
				}
			}
		} else {
			// For example, a slot holding 10 with 16 wanted gives a delta of 6 to add. With 4
			// wanted, the delta is -6, which is taken away.
			int delta = want.getCount() - ClickTranslator.count(have);
			if (delta > 0) {
				if (!ItemTranslator.isEmpty(cursor) && ItemTranslator.sameItem(cursor, want)
						&& cursor.getCount() >= delta) {
					// Enough matching items on the cursor: place the difference from it.
					r.place(delta, ClickTranslator.CURSOR, spec);
					requests.add(r);
				} else {
					InventoryTracker.RequestBuilder create = ClickTranslator.creativeCreate(tracker, want, delta, spec);
					if (create == null) {
						tracker.resync();
						return;
					}
					requests.add(create);
				}
			} else {
				// The same overflow rule applies: a cursor of 60 taking 6 more would reach 66,
				// which is over 64, so the items are destroyed.
				if (!ItemTranslator.isEmpty(cursor) && (!ItemTranslator.sameItem(cursor, have)
						|| cursor.getCount() - delta > max)) {
					r.destroy(-delta, spec);
				} else {
					r.take(-delta, spec, ClickTranslator.CURSOR);
				}
				requests.add(r);
			}
		}
		// All requests are submitted as one batch. If it is rejected, the client is resynced to
		// the server's state.
		if (!TransientInventory.submit(tracker, requests, false)) {
			tracker.resync();
			return;
		}
		DebugStats.inc("inventory.creativeSlots");
	}

	/** Drops {@code want}: from the cursor when it holds enough of it, otherwise by creating it. */
	private void drop(ItemData want, ItemData cursor) {
		if (ItemTranslator.isEmpty(want)) {
			return;
		}
		InventoryTracker.RequestBuilder r;
		// The cursor is used only when it holds the same item in at least the wanted count.
		// Otherwise the item is created.
		if (!ItemTranslator.isEmpty(cursor) && ItemTranslator.sameItem(cursor, want) && cursor.getCount() >= want.getCount()) {
			r = tracker.request().drop(want.getCount(), ClickTranslator.CURSOR);
		} else {
			r = ClickTranslator.creativeCreate(tracker, want, want.getCount(), null);
		}
		// A null request means creativeCreate could not build one.
		if (r == null || !TransientInventory.submit(tracker, List.of(r), false)) {
			tracker.resync();
		}
	}

	/**
	 * In creative, destroys whatever the Bedrock cursor holds beyond the Java client's carried
	 * stack.
	 */
	void onCursor(ItemStack carried) {
		if (!tracker.creativeMode()) {
			return;
		}
		ItemData carriedData = ItemTranslator.toBedrock(tracker.session, carried);
		ItemData cursor = tracker.item(BSlot.CURSOR);
		if (ItemTranslator.isEmpty(cursor)) {
			return;
		}
		// For example, a cursor of 10 against a carried stack of the same item with 4 leaves 6
		// extra. If the carried stack is empty or a different item, all 10 are extra.
		int extra = !ItemTranslator.isEmpty(carriedData) && ItemTranslator.sameItem(carriedData, cursor)
				? cursor.getCount() - carriedData.getCount()
				: cursor.getCount();
		if (extra <= 0) {
			return;
		}
		if (!tracker.submit(tracker.request().destroy(extra, ClickTranslator.CURSOR))) {
			tracker.resync();
		}
	}

	/** A catalog item and its creative category. */
	private record CatalogEntry(ItemData item, CreativeItemCategory category) {
	}
}
