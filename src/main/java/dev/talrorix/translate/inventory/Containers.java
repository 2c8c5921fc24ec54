/*
 * Keeps a Java client's menus in step with the containers a Bedrock session opens and closes. A
 * Bedrock open creates an OpenContainer in tracker.open. A Java menu layout is then chosen from
 * the container type, block entity and content size, and openJava sends the screen, its content
 * and fixed progress totals. Closes run both ways: a Java close sends a Bedrock close and returns
 * UI items to the confirmed inventory, and a Bedrock close shuts the Java screen and clears the
 * container slots. The player inventory on window 0 is tracked apart, through the inventoryOpen
 * and inventoryAcked flags and two capped counters that absorb Bedrock replies to locally sent
 * opens and closes. tick retries opens that are waiting for content and closes menus whose block
 * turned to air or whose player moved too far away.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.item.ItemTranslator;
import dev.talrorix.translate.world.BlockTranslator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundMountScreenOpenPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.inventory.MenuType;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.packet.ContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerOpenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerSetDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.InteractPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.VirtualContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.VirtualContainerOpenPacket;

/**
 * Bedrock-opened containers rendered as Java menus.
 */
final class Containers {
	/** Containers whose content has not arrived get a short wait, then a size-based fallback. */
	private static final long CONTENT_WAIT_TICKS = 2;

	/**
	 * tooFar compares squared values, so the limit is 36. An eye offset of (4, 4, 2) from the
	 * block center gives 16 + 16 + 4 = 36, which is not over the limit, so the menu stays open.
	 */
	static final double MAX_CONTAINER_DISTANCE = 6.0;

	/**
	 * Holds static helpers only; all state lives in the InventoryTracker passed to each method.
	 */
	private Containers() {
	}

	// --- open / close orchestration ---

	/** The player opened the Java inventory screen. Reuse a Bedrock inventory that is already
	 * open, otherwise ask Bedrock to open one. */
	static void onJavaInventoryOpened(InventoryTracker tracker, boolean creative) {
		// Set before the early return, so both the reuse path and the fresh-open path record which
		// screen Java is showing.
		tracker.creativeScreen = creative;
		// An already open (possibly transient) inventory becomes the real one.
		if (tracker.inventoryOpen) {
			tracker.transientInventory = false;
			tracker.transientHint = false;
			// Queued requests go out only after Bedrock has acknowledged the open; otherwise the
			// ack handled in onOpen flushes them later.
			if (tracker.inventoryAcked) {
				tracker.flushWaitingRequests();
			}
			return;
		}
		sendOpenInventory(tracker);
	}

	/** Ask Bedrock for its player inventory menu. */
	private static void sendOpenInventory(InventoryTracker tracker) {
		// The inventory counts as open at once, but inventoryAcked stays false until onOpen sees
		// Bedrock's reply; the send tick is recorded as inventoryOpenTick.
		tracker.inventoryOpen = true;
		tracker.inventoryAcked = false;
		tracker.inventoryOpenTick = tracker.tick;
		InteractPacket interact = new InteractPacket();
		interact.setAction(InteractPacket.Action.OPEN_INVENTORY);
		// The runtime entity id is the player's own, taken from the session's start-game data.
		interact.setRuntimeEntityId(tracker.session.startGame().getRuntimeEntityId());
		tracker.session.sendBedrock(interact);
		DebugStats.inc("inventory.openInventory");
	}

	/** Temporary inventory-protocol UI for Java interactions Bedrock does not expose as a
	 * container. Open if needed, keep the real response on window 0, and close when idle. */
	static void openTransientInventory(InventoryTracker tracker, boolean hint) {
		// The open request is sent and the ack flag reset whatever the current inventory state, so
		// the transient flags set below belong to the newly requested inventory.
		sendOpenInventory(tracker);
		tracker.transientInventory = true;
		tracker.transientHint = hint;
		// Resets per-open transient state so values from an earlier transient open do not carry
		// over.
		tracker.transientCloseTick = 0;
		tracker.transientAimKnown = false;
		DebugStats.inc("inventory.transientOpens");
	}

	/**
	 * The transient flags are cleared even when no inventory is open; a Bedrock close is sent only
	 * while inventoryOpen is set.
	 */
	static void closeTransientInventory(InventoryTracker tracker) {
		boolean wasTransient = tracker.transientInventory;
		tracker.transientInventory = false;
		tracker.transientHint = false;
		if (!tracker.inventoryOpen) {
			return;
		}
		if (wasTransient) {
			// Remember when the transient inventory was closed.
			tracker.transientClosedTick = tracker.tick;
		}
		closeInventory(tracker);
	}

	/**
	 * An inventory closed before Bedrock acknowledged it can still receive that ack later.
	 * staleInventoryAcks counts these so onOpen swallows them instead of marking a closed
	 * inventory as acknowledged. The count is capped at 4: five unacknowledged closes in a row
	 * leave it at 4.
	 */
	private static void closeInventory(InventoryTracker tracker) {
		if (!tracker.inventoryAcked) {
			tracker.staleInventoryAcks = Math.min(tracker.staleInventoryAcks + 1, 4);
		}
		tracker.inventoryOpen = false;
		tracker.inventoryAcked = false;
		sendClose(tracker, 0, ContainerType.INVENTORY);
	}

	/** The Java inventory screen disappeared without a close packet. */
	static void onJavaInventoryGone(InventoryTracker tracker) {
		// Transient inventories are left alone here, since they never had a Java screen of their
		// own.
		tracker.creativeScreen = false;
		if (tracker.inventoryOpen && !tracker.transientInventory) {
			DebugStats.inc("inventory.screenLost");
			// Route it through the same close bookkeeping as an explicit close.
			onJavaClose(tracker, new ServerboundContainerClosePacket(0));
			return;
		}
	}

	/** Handles a Java close packet; the close is always owned here, so this returns true. */
	static boolean onJavaClose(InventoryTracker tracker, ServerboundContainerClosePacket packet) {
		// Window 0 is the Java player inventory; any other id is matched against the single
		// tracked container.
		int id = packet.getContainerId();
		if (id == 0) {
			tracker.creativeScreen = false;
			if (tracker.inventoryOpen && !tracker.transientInventory) {
				// Waiting requests are flushed first, so they are sent to Bedrock ahead of the
				// inventory close.
				tracker.flushWaitingRequests();
				closeInventory(tracker);
				returnUiItems(tracker);
				return true;
			}
			// A transient inventory is not closed by this path, so Java closing its screen leaves
			// the Bedrock UI behind it open.
			return true;
		}
		OpenContainer open = tracker.open;
		// pendingClose stops a repeated Java close from sending a second Bedrock close. The record
		// stays in tracker.open until the Bedrock reply reaches onServerClose or onVirtualClose,
		// which runs cleanup.
		if (open != null && open.javaId == id && !open.pendingClose) {
			open.javaOpen = false;
			open.pendingClose = true;
			if (open.virtual) {
				sendVirtualClose(tracker, open.virtualSessionId, VirtualContainerClosePacket.Cause.USER_CLOSED);
			} else {
				sendClose(tracker, open.windowId, open.type);
			}
			returnUiItems(tracker);
			return true;
		}
		return true;
	}

	/**
	 * Each window-0 close sent from here is counted, so onServerClose can ignore its echo; the
	 * count is capped at 4 like staleInventoryAcks.
	 */
	private static void sendClose(InventoryTracker tracker, int window, ContainerType type) {
		if (window == 0) {
			tracker.inventoryCloseEchoes = Math.min(tracker.inventoryCloseEchoes + 1, 4);
		}
		ContainerClosePacket close = new ContainerClosePacket();
		// Window ids travel as signed bytes, and readers undo this with & 0xff: window 200 is sent
		// as (byte) -56 and reads back as 200.
		close.setId((byte) window);
		close.setType(type);
		close.setServerInitiated(false);
		tracker.session.sendBedrock(close);
	}

	/** Put a server-confirmed UI item back into the confirmed inventory, then clear the
	 * UI slot so the next menu cannot alias it. Created outputs are excluded, since returning
	 * them to the inventory would duplicate them. */
	static void returnUiItems(InventoryTracker tracker) {
		// Only confirmed state changes, and rebuildAndPush runs once at the end if any UI slot was
		// touched. Example: 40 of an item with max stack 64, and slot 3 holding 50 of the same
		// item. Pass 0 adds 14 to slot 3, reaching 64, which leaves 26. Pass 1 puts those 26 into
		// the first empty slot.
		Mirror mirror = tracker.mirror;
		boolean changed = false;
		for (BSlot ui : mirror.confirmedSlots(BSlot.Area.UI)) {
			ItemData item = mirror.confirmed(ui);
			if (ItemTranslator.isEmpty(item) || ui.isCreatedOutput()) {
				continue;
			}
			int left = item.getCount();
			int max = ItemTranslator.maxStack(tracker.session, item);
			// First pass tops up matching stacks, second pass fills empty slots.
			for (int pass = 0; pass < 2 && left > 0; pass++) {
				// Scans BSlot.inventory slots 0 to 35 in index order on both passes.
				for (int i = 0; i < 36 && left > 0; i++) {
					BSlot inv = BSlot.inventory(i);
					ItemData there = mirror.confirmed(inv);
					if (pass == 0 && !ItemTranslator.isEmpty(there) && ItemTranslator.sameItem(there, item)
							&& there.getCount() < max) {
						int n = Math.min(left, max - there.getCount());
						mirror.setConfirmed(inv, ItemTranslator.withCount(there, there.getCount() + n));
						left -= n;
					} else if (pass == 1 && ItemTranslator.isEmpty(there)) {
						// An oversized stack is split over several empty slots: 100 of a max-64
						// item becomes 64 in one slot and 36 in the next empty one.
						int n = Math.min(left, max);
						mirror.setConfirmed(inv, ItemTranslator.withCount(item, n));
						left -= n;
					}
				}
			}
			// The UI slot is cleared even when not everything fit into the inventory.
			mirror.setConfirmed(ui, ItemData.AIR);
			changed = true;
		}
		if (changed) {
			tracker.rebuildAndPush();
		}
	}

	// --- Bedrock-initiated opens ---

	static void onOpen(InventoryTracker tracker, ContainerOpenPacket packet) {
		// Masks the signed byte back to 0..255.
		int window = packet.getId() & 0xff;
		ContainerType type = packet.getType();

		// The player inventory opening.
		if (type == ContainerType.INVENTORY || window == 0) {
			// Consumes one ack for each inventory that closeInventory closed before it was
			// acknowledged.
			if (tracker.staleInventoryAcks > 0) {
				tracker.staleInventoryAcks--;
				DebugStats.inc("inventory.staleInventoryAcks");
				return;
			}
			// An inventory ack that arrives while no inventory was requested is ignored.
			if (!tracker.inventoryOpen) {
				return;
			}
			tracker.inventoryAcked = true;
			// Transient handling sees the ack before the queued requests are sent.
			TransientInventory.onAcked(tracker);
			tracker.flushWaitingRequests();
			return;
		}

		// The same window is already open.
		if (tracker.open != null && tracker.open.windowId == window
				&& tracker.open.type == type && !tracker.open.pendingClose) {
			// A repeated open of the same window and type keeps the existing menu and mirror
			// unchanged.
			return;
		}

		// Closes any previous Java menu and clears the container slots before the new record
		// exists, so old contents never appear in the new menu.
		replaceOpen(tracker);
		// This open is not virtual, so it gets false and session id 0; onVirtualOpen passes true
		// and the Bedrock session id.
		OpenContainer open = new OpenContainer(window, type, packet.getBlockPosition(),
				packet.getUniqueEntityId(), tracker.tick, false, 0);
		tracker.open = open;
		DebugStats.inc("inventory.containerOpens");

		switch (type) {
			case COMMAND_BLOCK, STRUCTURE_EDITOR, JIGSAW_EDITOR, NONE -> {
				// No Java player menu; only mark it as foreign.
				open.foreign = true;
			}
			case CAULDRON, JUKEBOX, ARMOR, HAND, HUD, DECORATED_POT, COMPOUND_CREATOR,
					ELEMENT_CONSTRUCTOR, MATERIAL_REDUCER, LAB_TABLE, DISC_PRESS,
					DATA_DRIVEN_CONTAINER -> {
				// No Java screen for these; close them on the Bedrock side.
				Talrorix.LOG.debug("Talrorix inventory: {} has no Java screen; closing it like ViaBedrock", type);
				DebugStats.inc("inventory.unsupportedContainers");
				// Marked pendingClose so that Bedrock's reply to this close is treated in
				// onServerClose as a completion that only cleans up.
				open.pendingClose = true;
				sendClose(tracker, window, type);
			}
			default -> {
				// Block containers: remember the block entity and whether a real block is there.
				if (open.position != null && open.uniqueEntityId == -1) {
					BlockPos pos = new BlockPos(open.position.getX(), open.position.getY(),
							open.position.getZ());
					open.blockEntity = BlockTranslator.blockEntity(tracker.session, pos);
					int block = BlockTranslator.bedrockAt(tracker.session, pos);
					open.blockPresent = block >= 0
							&& block != BlockTranslator.bedrockAir(tracker.session);
				}
				// A null layout leaves the Java menu unopened; tick keeps calling tryFinishOpen
				// while the container is still awaiting content.
				MenuLayout layout = layoutFor(tracker, open);
				if (layout != null) {
					openJava(tracker, open, layout);
				}
			}
		}
	}

	/**
	 * A new Bedrock container takes the place of the inventory UI, so no window-0 close is sent.
	 * Transient requests are discarded because their UI is gone, while a real inventory's requests
	 * are flushed.
	 */
	private static void replaceOpen(InventoryTracker tracker) {
		OpenContainer old = tracker.open;
		if (old != null) {
			if (old.javaOpen) {
				tracker.session.sendJava(new ClientboundContainerClosePacket(old.javaId));
			}
			cleanup(tracker);
		}
		if (tracker.inventoryOpen) {
			// The new container replaces the open inventory; reset the local state only.
			if (tracker.transientInventory) {
				DebugStats.inc("inventory.transientDropped");
				DebugStats.note("inventory.transientDropReason", "container");
				tracker.discardWaitingRequests();
			} else {
				tracker.flushWaitingRequests();
			}
			tracker.inventoryOpen = false;
			tracker.inventoryAcked = false;
			tracker.creativeScreen = false;
			tracker.transientInventory = false;
			tracker.transientHint = false;
		}
	}

	/**
	 * Clears the whole container area of the mirror and pushes the rebuilt state to Java.
	 */
	private static void cleanup(InventoryTracker tracker) {
		tracker.open = null;
		tracker.mirror.clear(BSlot.Area.CONTAINER, null);
		tracker.rebuildAndPush();
	}

	// --- menu layout selection ---

	/** Choose the Java menu. Returns null while content is still expected and the short
	 * wait has not expired yet. */
	private static MenuLayout layoutFor(InventoryTracker tracker, OpenContainer open) {
		// For a chest without "pairx" and with at most 27 slots, the result waits for content for
		// CONTENT_WAIT_TICKS. If it was opened at tick 100, ticks 100 and 101 yield null, and tick
		// 102 falls back to three rows.
		return switch (open.type) {
			case CONTAINER -> {
				// With no block entity the id is empty, which falls into the size-based default.
				String id = open.blockEntity == null ? "" : open.blockEntity.getString("id", "");
				yield switch (id) {
					case "Barrel" -> MenuLayout.chest(3, ContainerSlotType.BARREL);
					case "ShulkerBox" -> MenuLayout.chest(3, ContainerSlotType.SHULKER_BOX);
					case "EnderChest" -> MenuLayout.chest(3, ContainerSlotType.LEVEL_ENTITY);
					// blockEntity cannot be null here, since the "Chest" id was read from it.
					case "Chest" -> {
						// A paired chest block entity or more than 27 slots means a double chest.
						if (open.blockEntity.containsKey("pairx") || open.contentSize > 27) {
							yield MenuLayout.chest(6, ContainerSlotType.LEVEL_ENTITY);
						}
						if (!open.receivedContent && tracker.tick - open.openedTick < CONTENT_WAIT_TICKS) {
							yield null;
						}
						yield MenuLayout.chest(3, ContainerSlotType.LEVEL_ENTITY);
					}
					default -> {
						if (!open.receivedContent && tracker.tick - open.openedTick < CONTENT_WAIT_TICKS) {
							yield null;
						}
						yield sizeLayout(open.contentSize);
					}
				};
			}
			case MINECART_CHEST, CHEST_BOAT -> {
				yield MenuLayout.chest(3, ContainerSlotType.LEVEL_ENTITY);
			}
			case HOPPER, MINECART_HOPPER -> MenuLayout.hopper();
			case DISPENSER, DROPPER -> MenuLayout.dispenser();
			case CRAFTER -> MenuLayout.crafter();
			case FURNACE -> MenuLayout.furnace(MenuType.FURNACE, ContainerSlotType.FURNACE_INGREDIENT);
			case BLAST_FURNACE -> MenuLayout.furnace(MenuType.BLAST_FURNACE, ContainerSlotType.BLAST_FURNACE_INGREDIENT);
			case SMOKER -> MenuLayout.furnace(MenuType.SMOKER, ContainerSlotType.SMOKER_INGREDIENT);
			case BREWING_STAND -> MenuLayout.brewing();
			case WORKBENCH -> MenuLayout.craftingTable();
			case ENCHANTMENT -> MenuLayout.enchanting();
			case ANVIL -> MenuLayout.anvil();
			case GRINDSTONE -> MenuLayout.grindstone();
			case STONECUTTER -> MenuLayout.stonecutter();
			case CARTOGRAPHY -> MenuLayout.cartography();
			case LOOM -> MenuLayout.loom();
			case SMITHING_TABLE -> MenuLayout.smithing();
			case BEACON -> MenuLayout.beacon();
			case LECTERN -> MenuLayout.lectern();
			case TRADE -> {
				if (open.trades == null) {
					// Stays null until open.trades is set, leaving the menu unopened for now.
					yield null;
				}
				yield MenuLayout.merchant(open.trades.newUi());
			}
			case HORSE -> {
				yield mountLayout(tracker, open);
			}
			default -> sizeLayout(open.contentSize);
		};
	}

	/**
	 * Worked cases: 5 gives a hopper, 9 a dispenser, 30 or 54 a six-row chest, 0 or 27 a three-row
	 * chest, and 18 a generic 18-slot menu.
	 */
	private static MenuLayout sizeLayout(int size) {
		if (size == 5) return MenuLayout.hopper();
		if (size == 9) return MenuLayout.dispenser();
		if (size > 27) return MenuLayout.chest(6, ContainerSlotType.LEVEL_ENTITY);
		if (size <= 0 || size == 27) return MenuLayout.chest(3, ContainerSlotType.LEVEL_ENTITY);
		return MenuLayout.generic(size, ContainerSlotType.LEVEL_ENTITY);
	}

	/**
	 * Chest slots are only for llama, donkey and mule: contentSize minus one, rounded down to a
	 * multiple of 3, so 16 gives 15 and 14 gives 12. An unknown entity ends with an empty
	 * identifier, which means no chest and an armor slot.
	 */
	private static MenuLayout mountLayout(InventoryTracker tracker, OpenContainer open) {
		if (!open.receivedContent && tracker.tick - open.openedTick < CONTENT_WAIT_TICKS) {
			return null; // wait briefly for the content
		}
		EntityTracker entities = tracker.session.state(EntityTracker.class);
		int javaId = entities.javaIdByUniqueId(open.uniqueEntityId);
		String identifier = javaId < 0 ? "" : entities.bedrockIdentifier(javaId);
		if (identifier == null) identifier = "";
		boolean llama = identifier.endsWith("llama");
		boolean chestCapable = llama || identifier.endsWith("donkey") || identifier.endsWith("mule");
		// Math.max keeps a content size of 0 from producing -1 chest slots.
		int chestSlots = chestCapable ? Math.max(0, open.contentSize - 1) : 0;
		boolean armorSlot = !chestCapable
				&& !identifier.endsWith("skeleton_horse")
				&& !identifier.endsWith("zombie_horse")
				&& !identifier.endsWith("camel");
		return MenuLayout.mount(llama, armorSlot, chestSlots - chestSlots % 3);
	}

	/** Opens a container that was waiting for its content, or reopens a generic container
	 * whose content outgrew its menu. */
	static void tryFinishOpen(InventoryTracker tracker) {
		OpenContainer open = tracker.open;
		if (open != null && open.awaitingContent()) {
			MenuLayout layout = layoutFor(tracker, open);
			if (layout != null) openJava(tracker, open, layout);
			return;
		}
		// Content larger than the open menu: reopen with a layout that fits it.
		if (open != null
				&& open.javaOpen
				&& open.layout != null
				&& open.type == ContainerType.CONTAINER
				&& open.contentSize > open.layout.container.length
				&& open.layout.station == MenuLayout.Station.NONE) {
			// The Java screen is closed, then reopened under the same javaId. A generic 20-slot
			// menu that receives 30 slots reopens as a six-row chest. Station NONE limits this to
			// plain storage menus.
			tracker.session.sendJava(new ClientboundContainerClosePacket(open.javaId));
			openJava(tracker, open, sizeLayout(open.contentSize));
		}
	}

	static void tick(InventoryTracker tracker) {
		OpenContainer open = tracker.open;
		if (open == null) return;
		if (open.awaitingContent()) {
			tryFinishOpen(tracker);
		} else if (open.javaOpen && !open.pendingClose && (tracker.tick & 3) == 0) {
			if (blockRemoved(tracker, open)) {
				forceClose(tracker, open);
			} else if (tooFar(tracker, open)) {
				DebugStats.inc("inventory.autoClosedDistance");
				forceClose(tracker, open);
			}
		}
	}

	/** True when the eye is more than six blocks from the opened block center. */
	static boolean tooFar(InventoryTracker tracker, OpenContainer open) {
		// Entity containers, an unknown eye position or riding a vehicle skip the distance check.
		if (open.position == null || open.uniqueEntityId != -1
				|| !tracker.hasEyePosition || tracker.inVehicle) {
			return false;
		}
		double dx = tracker.eyeX - (open.position.getX() + 0.5);
		double dy = tracker.eyeY - (open.position.getY() + 0.5);
		double dz = tracker.eyeZ - (open.position.getZ() + 0.5);
		return dx * dx + dy * dy + dz * dz > MAX_CONTAINER_DISTANCE * MAX_CONTAINER_DISTANCE;
	}

	/** True once the block the container was opened on has turned into air. */
	static boolean blockRemoved(InventoryTracker tracker, OpenContainer open) {
		if (!open.blockPresent || open.position == null) return false;
		int block = BlockTranslator.bedrockAt(tracker.session,
				new BlockPos(open.position.getX(), open.position.getY(), open.position.getZ()));
		// A negative lookup result does not count as removed.
		return block >= 0 && block == BlockTranslator.bedrockAir(tracker.session);
	}

	/** Close the Java screen, then take the normal Java-close path. */
	static void forceClose(InventoryTracker tracker, OpenContainer open) {
		DebugStats.inc("inventory.autoClosed");
		// Closes the Java screen first, then runs the same bookkeeping as a player close: a
		// Bedrock close is sent and UI items are returned.
		tracker.session.sendJava(new ClientboundContainerClosePacket(open.javaId));
		onJavaClose(tracker, new ServerboundContainerClosePacket(open.javaId));
	}

	// --- Java menu orchestration ---

	static void openJava(InventoryTracker tracker, OpenContainer open, MenuLayout layout) {
		// Layout and javaOpen are set before pending content is replayed, so the replay sees the
		// container as open with its layout.
		open.layout = layout;
		open.javaOpen = true;
		if (open.pendingContent != null) {
			InventoryContentPacket pending = open.pendingContent;
			open.pendingContent = null;
			tracker.onInventoryContent(pending);
		}

		// Open the screen first, then send its content.
		if (layout.station == MenuLayout.Station.MOUNT) {
			int javaEntity = tracker.session.state(EntityTracker.class).javaIdByUniqueId(open.uniqueEntityId);
			if (javaEntity < 0) {
				DebugStats.inc("inventory.unknownMount");
				open.javaOpen = false;
				open.pendingClose = true;
				sendClose(tracker, open.windowId, open.type);
				return;
			}
			// Two container entries are left out of the column count: a 17-entry layout gives (17
			// - 2) / 3 = 5 columns.
			int columns = Math.max(0, layout.container.length - 2) / 3;
			tracker.session.sendJava(new ClientboundMountScreenOpenPacket(open.javaId, columns, javaEntity));
		} else {
			tracker.session.sendJava(new ClientboundOpenScreenPacket(open.javaId, layout.menuType,
					title(tracker, open)));
		}
		// Content follows the open packet, with a fresh state id and the current cursor item.
		tracker.session.sendJava(new ClientboundContainerSetContentPacket(open.javaId, tracker.nextStateId(),
				tracker.menuItems(layout), tracker.javaItem(BSlot.CURSOR)));

		// Fixed Java progress totals for furnace and brewing widgets.
		switch (layout.station) {
			// Data slot 3 gets 200 for a furnace and 100 for a blast furnace or smoker; brewing
			// slot 2 gets 400.
			case FURNACE -> tracker.session.sendJava(new ClientboundContainerSetDataPacket(
					open.javaId, 3, open.type == ContainerType.FURNACE ? 200 : 100));
			case BREWING -> tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 2, 400));
			default -> {}
		}
		tracker.workstations.onOpened(open);
		DebugStats.note("inventory.openMenu", layout.name);
	}

	private static Component title(InventoryTracker tracker, OpenContainer open) {
		if (open.title != null) return open.title; // virtual UIs carry their own title
		// A custom name is used only when it is a non-empty string.
		if (open.blockEntity != null && open.blockEntity.get("CustomName") instanceof String name && !name.isEmpty()) {
			return BedrockText.format(tracker.session, name);
		}
		String id = open.blockEntity == null ? "" : open.blockEntity.getString("id", "");
		return Component.translatable(switch (open.type) {
			case CONTAINER -> switch (id) {
				case "Barrel" -> "container.barrel";
				case "ShulkerBox" -> "container.shulkerBox";
				case "EnderChest" -> "container.enderchest";
				// Uses the same double-chest rule as layoutFor, so title and layout agree.
				default -> open.contentSize > 27 || (open.blockEntity != null
						&& open.blockEntity.containsKey("pairx")) ? "container.chestDouble" : "container.chest";
			};
			case MINECART_CHEST -> "entity.minecraft.chest_minecart";
			case CHEST_BOAT -> "container.chest";
			case HOPPER -> "container.hopper";
			case MINECART_HOPPER -> "entity.minecraft.hopper_minecart";
			case DISPENSER -> "container.dispenser";
			case DROPPER -> "container.dropper";
			case CRAFTER -> "container.crafter";
			case FURNACE -> "container.furnace";
			case BLAST_FURNACE -> "container.blast_furnace";
			case SMOKER -> "container.smoker";
			case BREWING_STAND -> "container.brewing";
			case WORKBENCH -> "container.crafting";
			case ENCHANTMENT -> "container.enchant";
			case ANVIL -> "container.repair";
			case GRINDSTONE -> "container.grindstone_title";
			case STONECUTTER -> "container.stonecutter";
			case CARTOGRAPHY -> "container.cartography_table";
			case LOOM -> "container.loom";
			case SMITHING_TABLE -> "container.upgrade";
			case BEACON -> "container.beacon";
			case LECTERN -> "container.lectern";
			default -> "container.inventory";
		});
	}

	// --- Bedrock-initiated closes ---

	static void onServerClose(InventoryTracker tracker, ContainerClosePacket packet) {
		int window = packet.getId() & 0xff;
		if (window == 0) {
			// A window-0 close that Bedrock did not initiate uses up one counted echo.
			if (!packet.isServerInitiated() && tracker.inventoryCloseEchoes > 0) {
				// Echo of a close we sent ourselves.
				tracker.inventoryCloseEchoes--;
				return;
			}
			if (tracker.inventoryOpen) {
				boolean javaScreen = !tracker.transientInventory;
				// Requests queued for a transient inventory are dropped, not sent.
				if (tracker.transientInventory) {
					DebugStats.inc("inventory.transientDropped");
					DebugStats.note("inventory.transientDropReason", "serverClose");
					tracker.discardWaitingRequests();
				} else {
					tracker.flushWaitingRequests();
				}
				tracker.inventoryOpen = false;
				tracker.inventoryAcked = false;
				tracker.creativeScreen = false;
				tracker.transientInventory = false;
				tracker.transientHint = false;
				// A server-initiated close is answered with our own close, and the Java screen is
				// closed only if Java showed a real inventory. That reply also raises
				// inventoryCloseEchoes, so its own echo is swallowed.
				if (packet.isServerInitiated()) {
					if (javaScreen) {
						tracker.session.sendJava(new ClientboundContainerClosePacket(0));
					}
					sendClose(tracker, 0, ContainerType.INVENTORY);
				}
			}
			return;
		}
		OpenContainer open = tracker.open;
		// Window 0xff closes whatever container is open.
		boolean all = window == 0xff;
		if (open == null || !(all || open.windowId == window)) return;
		if (open.pendingClose) {
			// A locally initiated close completing; Java already closed its screen.
			cleanup(tracker);
			return;
		}
		if (open.javaOpen) {
			tracker.session.sendJava(new ClientboundContainerClosePacket(open.javaId));
		}
		// Answer a server-initiated or close-all request with our own close.
		if (packet.isServerInitiated() || all) {
			sendClose(tracker, open.windowId, open.type);
		}
		// UI items are returned before cleanup clears the container area.
		returnUiItems(tracker);
		cleanup(tracker);
	}

	// --- progress data ---

	static void onSetData(InventoryTracker tracker, ContainerSetDataPacket packet) {
		OpenContainer open = tracker.open;
		if (open == null || open.windowId != (packet.getWindowId() & 0xff)
				|| !open.javaOpen || open.layout == null) {
			return;
		}
		// Map the Bedrock property to the Java data slot; -1 means no Java counterpart.
		int javaProperty = switch (open.layout.station) {
			case FURNACE -> switch (packet.getProperty()) {
				case 0 -> 2;
				case 1 -> 0;
				case 2 -> 1;
				default -> -1;
			};
			case BREWING -> switch (packet.getProperty()) {
				case 0 -> 0;
				case 1 -> 1;
				case 2 -> 3;
				default -> -1;
			};
			default -> -1;
		};
		if (javaProperty >= 0) {
			tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, javaProperty, packet.getValue()));
		}
	}

	// --- virtual UI containers ---

	static void onVirtualOpen(InventoryTracker tracker, VirtualContainerOpenPacket packet) {
		replaceOpen(tracker);
		int window = packet.getContainerId() & 0xff;
		OpenContainer open = new OpenContainer(window, ContainerType.VIRTUAL_CONTAINER, null,
				-1, tracker.tick, true, packet.getSessionId());
		// A null title is formatted as an empty string.
		open.title = BedrockText.format(tracker.session, packet.getTitle() == null ? "" : packet.getTitle());
		// Virtual content comes inside the open packet, so no wait is needed and a layout is
		// chosen at once.
		open.receivedContent = true;
		open.contentSize = packet.getSlots().size();
		tracker.open = open;
		// Sizes outside 1..54 are rejected with UI_CREATION_FAILED and marked pendingClose, so
		// Bedrock's reply is treated as completion.
		if (open.contentSize < 1 || open.contentSize > 54) {
			open.pendingClose = true;
			sendVirtualClose(tracker, packet.getSessionId(),
					VirtualContainerClosePacket.Cause.UI_CREATION_FAILED);
			return;
		}
		List<ItemData> slots = new ArrayList<>(packet.getSlots());
		for (int i = 0; i < slots.size(); i++) {
			tracker.mirror.setConfirmed(BSlot.container(i), slots.get(i));
		}
		// Rebuilds the mirror only; openJava then sends the content to Java.
		tracker.mirror.rebuild(tracker.simulation);
		// A multiple of 9 becomes chest rows, so 18 gives two rows; a size such as 10 gets a
		// generic menu.
		MenuLayout layout = open.contentSize % 9 == 0 && open.contentSize <= 54
				? MenuLayout.chest(open.contentSize / 9, ContainerSlotType.VIRTUAL_CONTAINER)
				: MenuLayout.generic(open.contentSize, ContainerSlotType.VIRTUAL_CONTAINER);
		openJava(tracker, open, layout);
		DebugStats.inc("inventory.virtualOpens");
	}

	static void onVirtualClose(InventoryTracker tracker, VirtualContainerClosePacket packet) {
		OpenContainer open = tracker.open;
		// Closes for a different session id are ignored.
		if (open == null || !open.virtual || open.virtualSessionId != packet.getSessionId()) {
			return;
		}
		switch (packet.getKind()) {
			case REQUEST -> {
				if (open.javaOpen) {
					tracker.session.sendJava(new ClientboundContainerClosePacket(open.javaId));
				}
				sendVirtualClose(tracker, open.virtualSessionId,
						VirtualContainerClosePacket.Cause.SERVER_REQUESTED);
				returnUiItems(tracker);
				cleanup(tracker);
			}
			case CONFIRMED, CLOSED -> {
				// Bedrock already closed it; only close the Java screen if still open.
				if (open.javaOpen && !open.pendingClose) {
					tracker.session.sendJava(new ClientboundContainerClosePacket(open.javaId));
				}
				cleanup(tracker);
			}
			default -> {
			}
		}
	}

	private static void sendVirtualClose(InventoryTracker tracker, long sessionId,
			VirtualContainerClosePacket.Cause cause) {
		VirtualContainerClosePacket close = new VirtualContainerClosePacket();
		close.setSessionId(sessionId);
		// Always sent as kind CLOSED; only the cause tells a user close, a server request and a
		// creation failure apart.
		close.setKind(VirtualContainerClosePacket.Kind.CLOSED);
		close.setCause(cause);
		tracker.session.sendBedrock(close);
	}
}
