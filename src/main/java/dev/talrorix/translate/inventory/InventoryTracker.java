/*
 * Keeps a mirror of Bedrock item slots and translates between Bedrock inventory packets and Java
 * container packets. Incoming content, slot and server transaction packets write confirmed values
 * into the mirror. rebuildAndPush then recomputes the mirror, and push sends Java slot updates
 * only for the slots that changed, mapped through the matching menu layout. Outgoing actions are
 * collected in a RequestBuilder, simulated against the mirror, recorded as pending predictions,
 * and either sent or held until the inventory screen counts as acknowledged. Responses settle
 * pending entries: a rejection forces a full Java resync, while unknown items or repeated net id
 * errors ask Bedrock to resend. onTick advances the tick counter that drives the acknowledgment
 * timeout and pending expiry.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.item.ItemTranslator;
import dev.talrorix.translate.player.GameModes;
import dev.talrorix.translate.player.LocalPlayerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.random.RandomGenerator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.UseEffects;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.FullContainerName;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequest;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequestSlotData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.TextProcessingEventOrigin;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ConsumeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.DestroyAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.DropAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.PlaceAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.SwapAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.TakeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponse;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponseStatus;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryActionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventorySource;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryTransactionType;
import org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventorySlotPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryTransactionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemStackRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemStackResponsePacket;

/**
 * Mirrors the Bedrock player inventory, offhand, armor, UI slots and open
 * containers for the Java client, and turns Java interactions into Bedrock
 * item stack requests. Every request is simulated against the mirror before
 * it is sent; rejected requests trigger a full resync of the Java view.
 */
public final class InventoryTracker {
	/**
	 * Pending predictions older than this many ticks are dropped by mirror.expire in onTick, which
	 * then rebuilds and pushes.
	 */
	private static final long PENDING_MAX_AGE = 200; // ~10s of ticks
	/**
	 * Ticks after inventoryOpenTick after which onTick treats the inventory as acknowledged, but
	 * only when a transient inventory is in use or requests are being held.
	 */
	private static final long INVENTORY_OPEN_TIMEOUT = 10; // ~0.5s of ticks
	/** Use effects applied to every item shown to the Java client. */
	private static final UseEffects LOCAL_USE_EFFECTS = new UseEffects(false, true, 0.1225f);

	final TalrorixSession session;
	final Mirror mirror = new Mirror();
	final MenuLayout inventoryLayout = MenuLayout.inventory();
	/**
	 * Read view of the mirror for RequestSimulator. It is created last in the constructor, and its
	 * methods read mirror, session and creative at call time.
	 */
	final RequestSimulator.Context simulation;

	// When false, requests are sent as legacy inventory transactions instead
	// of ItemStackRequests.
	boolean serverAuthoritative = true;

	/**
	 * Incremented once per onTick; stamps pending requests and is compared against
	 * inventoryOpenTick for the open timeout.
	 */
	long tick;
	int selectedSlot;
	OpenContainer open;
	/** Whether the player inventory screen is open on the Java side. */
	boolean inventoryOpen;
	/**
	 * While false with the inventory screen open, submit holds requests in waitingForInventory;
	 * onTick sets it after INVENTORY_OPEN_TIMEOUT.
	 */
	boolean inventoryAcked;
	long inventoryOpenTick;
	boolean creativeScreen;
	boolean transientInventory;
	boolean transientHint;
	long transientReadyTick;
	long transientCloseTick;
	/**
	 * Starts far below tick 0, so the first comparisons against tick see a large gap.
	 */
	long transientClosedTick = -1_000;
	boolean transientAimKnown;
	float transientYaw, transientPitch;
	final RandomGenerator transientJitter = new Random();

	// Local player input state.
	float moveX, moveZ;
	boolean jumpHeld;
	boolean inVehicle;
	double eyeX, eyeY, eyeZ;
	boolean hasEyePosition;
	boolean attackHeld;
	boolean useHeld;
	/**
	 * Like transientClosedTick, these start far in the past so early tick differences are large.
	 */
	long lastMoveTick = -1_000;
	long lastSwingTick = -1_000;
	long lastHintTick = -1_000;
	int inventoryCloseEchoes;
	int staleInventoryAcks;

	final CraftingRecipes recipes;
	final CreativeInventory creative;
	final Workstations workstations;
	final RecipeBook recipeBook;
	final InventoryOptions options;

	/**
	 * Last Java state id handed out; only nextStateId changes it.
	 */
	private int stateId;

	/**
	 * Requests held back while the inventory screen has not been acknowledged
	 * yet; their predictions are already applied to the mirror.
	 */
	private final List<ItemStackRequest> waitingForInventory = new ArrayList<>();

	/** UI slots changed during a push; any change refreshes the workstation
	 * output. */
	private final Set<BSlot> outputsDirty = new HashSet<>();

	/**
	 * The helpers receive this tracker, so they are built after session is assigned.
	 */
	public InventoryTracker(TalrorixSession session) {
		this.session = session;
		this.recipes = new CraftingRecipes(this);
		this.creative = new CreativeInventory(this);
		this.workstations = new Workstations(this);
		this.recipeBook = new RecipeBook(this);
		this.options = new InventoryOptions(this);
		this.simulation = new RequestSimulator.Context() {
			@Override
			public ItemData get(BSlot slot) {
				return mirror.get(slot);
			}

			@Override
			public int maxStack(ItemData item) {
				return ItemTranslator.maxStack(session, item);
			}

			@Override
			public ItemData creativeItem(int networkId) {
				return creative.item(networkId);
			}
		};
	}

	/**
	 * Returns the session's single tracker, creating it through session.state on first use.
	 */
	public static InventoryTracker of(TalrorixSession session) {
		return session.state(InventoryTracker.class, () -> new InventoryTracker(session));
	}

	/**
	 * The effective mode combines the player's Bedrock game type with the world default before it
	 * is compared to CREATIVE.
	 */
	boolean creativeMode() {
		var player = session.state(LocalPlayerState.class);
		return GameModes.resolve(player.bedrockGameType, player.worldDefaultGameType) == GameModes.CREATIVE;
	}

	/** Whether a container is open and not waiting to be closed. */
	boolean containerShown() {
		return open != null && !open.pendingClose;
	}

	boolean moving() {
		return moveX != 0 || moveZ != 0;
	}

	ItemData item(BSlot slot) {
		return mirror.get(slot);
	}

	/**
	 * A null slot yields an empty stack; otherwise the mirror value is translated to Java and
	 * passed through local.
	 */
	ItemStack javaItem(BSlot slot) {
		return slot == null ? ItemStack.EMPTY : local(ItemTranslator.toJava(session, mirror.get(slot)));
	}

	ItemStack localJava(ItemData item) {
		return local(ItemTranslator.toJava(session, item));
	}

	/**
	 * Mutates and returns the given stack. Empty stacks pass through unchanged; others get
	 * LOCAL_USE_EFFECTS and lose BLOCKS_ATTACKS.
	 */
	static ItemStack local(ItemStack stack) {
		if (stack.isEmpty()) return stack;
		stack.set(DataComponents.USE_EFFECTS, LOCAL_USE_EFFECTS);
		if (stack.has(DataComponents.BLOCKS_ATTACKS)) stack.remove(DataComponents.BLOCKS_ATTACKS);
		return stack;
	}

	/**
	 * The container layout counts only once the Java side has opened it; otherwise the inventory
	 * layout is used, which pairs with window 0 in activeJavaId.
	 */
	MenuLayout activeLayout() {
		return open != null && open.layout != null && open.javaOpen ? open.layout : inventoryLayout;
	}

	int activeJavaId() {
		return open != null && open.layout != null && open.javaOpen ? open.javaId : 0;
	}

	/**
	 * Stays within 0..32767: from 32767 the sum 32768 masks to 0, so the next id handed out is 0.
	 */
	int nextStateId() {
		stateId = (stateId + 1) & 0x7fff;
		return stateId;
	}

	/**
	 * For an unknown area, the packet is parked in pendingContent while an open container still
	 * awaits content, so it can be applied once the container is known.
	 */
	void onInventoryContent(InventoryContentPacket packet) {
		Area area = area(packet.getContainerId(), packet.getContainerNameData());
		if (area == null) {
			DebugStats.inc("inventory.unknownContent");
			if (open != null && open.awaitingContent()) open.pendingContent = packet;
			return;
		}
		List<ItemData> contents = packet.getContents();
		if (area.area == BSlot.Area.CONTAINER || area.area == BSlot.Area.DYNAMIC) {
			// Container and dynamic areas are cleared first, so slots beyond the new list lose
			// stale values; dynamic clearing is limited to its own dynamicId.
			mirror.clear(area.area, area.area == BSlot.Area.DYNAMIC ? area.dynamicId : null);
		}
		for (int i = 0; i < contents.size(); i++) {
			BSlot slot = area.slot(i);
			// The UI created-output slot is never overwritten from server content.
			if (area.area == BSlot.Area.UI && i == BSlot.UI_CREATED_OUTPUT) continue;
			mirror.setConfirmed(slot, contents.get(i));
		}
		if (area.area == BSlot.Area.UI) {
			// UI is padded to 54 slots with air: with 10 entries, slots 10 to 53 become empty.
			for (int i = contents.size(); i < 54; i++) mirror.setConfirmed(BSlot.ui(i), ItemData.AIR);
		}
		if (area.area == BSlot.Area.CONTAINER && open != null) {
			// Keeps the largest size seen, so a shorter later packet does not shrink the
			// container.
			open.contentSize = Math.max(open.contentSize, contents.size());
			open.receivedContent = true;
		}
		rebuildAndPush();
		// Content may be the last thing an opening container was waiting for.
		if (open != null && open.awaitingContent()) Containers.tryFinishOpen(this);
	}

	void onInventorySlot(InventorySlotPacket packet) {
		Area area = area(packet.getContainerId(), packet.getContainerNameData());
		if (area == null) {
			DebugStats.inc("inventory.unknownSlot");
			return;
		}
		// Server values for the created-output slot are ignored here as well.
		if (area.area == BSlot.Area.UI && packet.getSlot() == BSlot.UI_CREATED_OUTPUT) {
			return;
		}
		mirror.setConfirmed(area.slot(packet.getSlot()), packet.getItem());
		rebuildAndPush();
	}

	void onServerTransaction(InventoryTransactionPacket packet) {
		DebugStats.inc("inventory.serverTransactions");
		// Only transactions with a zero legacy request id are applied; the rest are counted and
		// dropped.
		if (packet.getLegacyRequestId() != 0) {
			DebugStats.inc("inventory.serverTransactionsIgnored");
			return;
		}
		boolean changed = false;
		for (InventoryActionData action : packet.getActions()) {
			if (action.getSource() == null
					|| action.getSource().getType() != InventorySource.Type.CONTAINER) continue;
			Area area = area(action.getSource().getContainerId(), null);
			// Unknown areas, dynamic containers and the UI created-output slot are skipped.
			if (area == null
					|| area.area == BSlot.Area.DYNAMIC
					|| (area.area == BSlot.Area.UI
					&& action.getSlot() == BSlot.UI_CREATED_OUTPUT)) continue;
			BSlot slot = area.slot(action.getSlot());
			ItemData to = action.getToItem();
			ItemData current = mirror.confirmed(slot);
			// The value is written when its view differs, or when the server item carries a net id
			// even though the view already matches. A write sets changed, so at most one rebuild
			// follows the whole loop.
			boolean semanticallySame = Mirror.sameView(current, to);
			boolean refinesUnknownNet = !ItemTranslator.isEmpty(to) && to.isUsingNetId();
			if (!semanticallySame || refinesUnknownNet) {
				mirror.setConfirmed(slot, to);
				changed = true;
			}
		}
		if (changed) rebuildAndPush();
	}

	/**
	 * dynamicId is read only for the DYNAMIC area.
	 */
	private record Area(BSlot.Area area, int dynamicId) {
		BSlot slot(int index) {
			return switch (area) {
				case INVENTORY -> BSlot.inventory(index);
				case OFFHAND -> BSlot.OFFHAND;
				case ARMOR -> BSlot.armor(index);
				case UI -> BSlot.ui(index);
				case CONTAINER -> BSlot.container(index);
				case DYNAMIC -> BSlot.dynamic(dynamicId, index);
			};
		}
	}

	/**
	 * Mapping: 0 inventory, 119 offhand, 120 armor, 124 UI; 125 and 126 only when the name marks a
	 * dynamic container with an id. Any other id matches the open container when its low byte
	 * equals windowId, e.g. 261 & 0xff = 5 matches window 5; otherwise null.
	 */
	private Area area(int protocolContainerId, FullContainerName name) {
		return switch (protocolContainerId) {
			case 0 -> new Area(BSlot.Area.INVENTORY, 0);
			case 119 -> new Area(BSlot.Area.OFFHAND, 0);
			case 120 -> new Area(BSlot.Area.ARMOR, 0);
			case 124 -> new Area(BSlot.Area.UI, 0);
			case 125, 126 -> {
				yield name != null && name.getContainer() == ContainerSlotType.DYNAMIC_CONTAINER
						&& name.getDynamicId() != null
						? new Area(BSlot.Area.DYNAMIC, name.getDynamicId()) : null;
			}
			default -> {
				yield open != null
						&& (protocolContainerId & 0x0000_00ff) == open.windowId
						? new Area(BSlot.Area.CONTAINER, 0) : null;
			}
		};
	}

	void rebuildAndPush() {
		push(mirror.rebuild(simulation));
	}

	/** Send Java slot updates for the slots whose derived value changed. */
	void push(Collection<BSlot> changed) {
		// Inventory, offhand and armor slots always go to Java window 0 through inventoryLayout,
		// even while a container is open.
		if (changed.isEmpty()) return;
		MenuLayout active = activeLayout();
		int activeId = activeJavaId();
		Set<Integer> bundles = new HashSet<>();
		for (BSlot slot : changed) {
			switch (slot.area()) {
				case INVENTORY, OFFHAND, ARMOR -> {
					int javaSlot = inventoryLayout.javaSlot(slot);
					if (javaSlot >= 0) session.sendJava(new ClientboundContainerSetSlotPacket(
							0, nextStateId(), javaSlot, javaItem(slot)));
				}
				case UI -> {
					if (slot.isCursor()) {
						// The cursor is sent as its own packet, except while the creative screen
						// is open.
						if (!creativeScreen) session.sendJava(new ClientboundSetCursorItemPacket(javaItem(slot)));
						continue;
					}
					int javaSlot = active.javaSlot(slot);
					if (javaSlot >= 0) session.sendJava(new ClientboundContainerSetSlotPacket(
							activeId, nextStateId(), javaSlot, javaItem(slot)));
					// Any changed UI slot marks outputs dirty, even one the active layout does not
					// show.
					outputsDirty.add(slot);
				}
				case CONTAINER -> {
					if (open != null && open.layout != null && open.javaOpen) {
						int javaSlot = open.layout.javaSlot(slot);
						if (javaSlot >= 0) session.sendJava(new ClientboundContainerSetSlotPacket(
								open.javaId, nextStateId(), javaSlot, javaItem(slot)));
					}
				}
				// Dynamic slots are gathered per id, so each bundle refreshes once per push.
				case DYNAMIC -> bundles.add(slot.dynamicId());
			}
		}
		for (int dynamic : bundles) BundleSync.refresh(this, dynamic);
		if (!outputsDirty.isEmpty()) {
			// The set is emptied before refreshing, so it starts empty for the next push.
			outputsDirty.clear();
			workstations.refreshOutput();
		}
	}

	/** Full resync of the player inventory and the open container, if any. */
	void resync() {
		DebugStats.inc("inventory.resyncs");
		// The inventory window carries the cursor only when it is the active layout; with a
		// container open, the cursor travels with the container content instead.
		session.sendJava(new ClientboundContainerSetContentPacket(
				0, nextStateId(), menuItems(inventoryLayout),
				activeLayout() == inventoryLayout ? javaItem(BSlot.CURSOR) : ItemStack.EMPTY));
		if (open != null && open.layout != null && open.javaOpen) {
			session.sendJava(new ClientboundContainerSetContentPacket(
					open.javaId, nextStateId(), menuItems(open.layout), javaItem(BSlot.CURSOR)));
		}
		workstations.refreshOutput();
	}

	/**
	 * One stack per layout slot: output slots from the workstation, mapped slots from the mirror,
	 * lectern slot 0 from the block-entity book, and empty for anything else.
	 */
	List<ItemStack> menuItems(MenuLayout layout) {
		List<ItemStack> items = new ArrayList<>(layout.size());
		for (int i = 0; i < layout.size(); i++) {
			MenuLayout.Spec spec = layout.spec(i);
			if (spec.kind() == MenuLayout.Kind.OUTPUT) items.add(workstations.outputFor(layout));
			else if (spec.slot() != null) items.add(javaItem(spec.slot()));
			else if (layout.station == MenuLayout.Station.LECTERN && i == 0 && open != null) {
				items.add(Lecterns.book(this, open));
			}
			else items.add(ItemStack.EMPTY);
		}
		return items;
	}

	// ----------------------------------------------------- request building

	/** Builder for one outgoing ItemStackRequest. The simulation happens on
	 * this exact action list before anything is sent, so the mirror and the
	 * packet can never disagree about what the request means. */
	final class RequestBuilder {
		/**
		 * Taken from the mirror when the builder is created, so ids follow creation order even for
		 * builders that are never submitted.
		 */
		final int id = mirror.nextRequestId();
		final List<ItemStackRequestAction> actions = new ArrayList<>();
		/**
		 * Handed to the pending entry on submit alongside the prediction.
		 */
		final Map<BSlot, ItemData> remainders = new HashMap<>();
		private final Set<BSlot> touched = new HashSet<>();
		String[] filterStrings = new String[0];
		TextProcessingEventOrigin origin;

		ItemStackRequestSlotData ref(MenuLayout.Spec spec) {
			BSlot slot = spec.slot();
			// A slot already used by an earlier action in this request is referenced by this
			// request's id instead of its stored net id.
			int net = touched.contains(slot) ? id : mirror.netFor(slot);
			Integer dynamic = slot.area() == BSlot.Area.DYNAMIC ? slot.dynamicId() : null;
			return new ItemStackRequestSlotData(
					spec.type(), spec.requestSlot(), net,
					new FullContainerName(spec.type(), dynamic));
		}

		RequestBuilder take(int count, MenuLayout.Spec from, MenuLayout.Spec to) {
			return add(new TakeAction(count, ref(from), ref(to)), from, to);
		}

		RequestBuilder place(int count, MenuLayout.Spec from, MenuLayout.Spec to) {
			return add(new PlaceAction(count, ref(from), ref(to)), from, to);
		}

		RequestBuilder move(int count, MenuLayout.Spec from, MenuLayout.Spec to) {
			// Moves onto the cursor are encoded as take, anything else as place.
			return to.slot().isCursor() ? take(count, from, to) : place(count, from, to);
		}

		RequestBuilder swap(MenuLayout.Spec first, MenuLayout.Spec second) {
			return add(new SwapAction(ref(first), ref(second)), first, second);
		}

		RequestBuilder drop(int count, MenuLayout.Spec from) {
			return add(new DropAction(count, ref(from), false), from, null);
		}

		RequestBuilder destroy(int count, MenuLayout.Spec from) {
			return add(new DestroyAction(count, ref(from)), from, null);
		}

		RequestBuilder consume(int count, MenuLayout.Spec from) {
			return add(new ConsumeAction(count, ref(from)), from, null);
		}

		/** Add a crafting action with its output slot marked as touched. */
		RequestBuilder craft(ItemStackRequestAction action) {
			actions.add(action);
			// Marking the output makes later refs to it use this request's id.
			touched.add(BSlot.CREATED_OUTPUT);
			return this;
		}

		/**
		 * Unlike the other adders, this marks no slot as touched.
		 */
		RequestBuilder other(ItemStackRequestAction action) {
			actions.add(action);
			return this;
		}

		private RequestBuilder add(ItemStackRequestAction action, MenuLayout.Spec a, MenuLayout.Spec b) {
			actions.add(action);
			touched.add(a.slot());
			if (b != null) touched.add(b.slot());
			return this;
		}

		boolean isEmpty() {
			return actions.isEmpty();
		}
	}

	RequestBuilder request() {
		return new RequestBuilder();
	}

	/** Run the simulation only (dry run), e.g. to decide whether an
	 * operation is worth trying at all. */
	RequestSimulator.Result simulate(RequestBuilder builder) {
		// Runs on the same action array shape as submit, but adds nothing to the mirror and sends
		// nothing.
		return RequestSimulator.simulate(simulation, builder.actions.toArray(ItemStackRequestAction[]::new));
	}

	/** Simulate, and on success send or hold the request; on failure send
	 * nothing and leave the mirror untouched. Returns false only when the
	 * simulation refuses the request. */
	boolean submit(RequestBuilder builder) {
		// An empty builder counts as success without simulating or sending.
		if (builder.isEmpty()) return true;
		var actions = builder.actions.toArray(ItemStackRequestAction[]::new);
		RequestSimulator.Result result = RequestSimulator.simulate(simulation, actions);
		if (!result.ok()) {
			Talrorix.LOG.debug("Talrorix inventory: refusing request {}: {}", builder.id, result.error());
			DebugStats.inc("inventory.refused");
			return false;
		}
		if (!serverAuthoritative) {
			// In legacy mode the result is sent as a transaction, and no pending prediction is
			// recorded.
			LegacyTransactions.send(this, result, actions);
			return true;
		}
		var request = new ItemStackRequest(builder.id, actions, builder.filterStrings, builder.origin);
		Map<BSlot, ItemData> predicted = new HashMap<>(result.after());
		// The created-output slot is left out of the prediction.
		predicted.remove(BSlot.CREATED_OUTPUT);
		// The prediction goes into the mirror before the request is sent or held, and the changed
		// slots are pushed right away.
		push(mirror.addPending(new Mirror.Pending(
				builder.id, actions, predicted, builder.remainders, tick), simulation));
		// Hold the request until the inventory screen is acknowledged.
		if (inventoryOpen && !containerShown() && (!inventoryAcked || transientInventory)) {
			// Held only while the plain inventory is open, no container is shown, and the screen
			// is unacknowledged or transient.
			waitingForInventory.add(request);
			return true;
		}
		send(request);
		return true;
	}

	private void send(ItemStackRequest request) {
		var packet = new ItemStackRequestPacket();
		packet.getRequests().add(request);
		session.sendBedrock(packet);
		DebugStats.inc("inventory.requests");
	}

	void flushWaitingRequests() {
		// While the inventory is transient, requests stay held; sendWaitingRequests bypasses this
		// check.
		if (transientInventory) return;
		sendWaitingRequests();
	}

	/** Sends all held requests regardless of the transient inventory state. */
	void sendWaitingRequests() {
		for (ItemStackRequest request : waitingForInventory) {
			send(request);
		}
		waitingForInventory.clear();
	}

	/** Drops the held requests together with their predictions. */
	void discardWaitingRequests() {
		if (waitingForInventory.isEmpty()) return;
		// Each held request's prediction is removed so that the rebuild no longer shows it.
		for (ItemStackRequest request : waitingForInventory) {
			mirror.removePending(request.getRequestId());
		}
		waitingForInventory.clear();
		rebuildAndPush();
	}

	boolean hasWaitingRequests() {
		return !waitingForInventory.isEmpty();
	}

	void onResponse(ItemStackResponsePacket packet) {
		// unknown collects unknown-item flags across entries; the mirror is rebuilt once after all
		// entries, and a rejection adds a full resync.
		boolean unknown = false;
		boolean rejected = false;
		for (ItemStackResponse response : packet.getEntries()) {
			var outcome = mirror.onResponse(response);
			if (!outcome.matched()) {
				DebugStats.inc("inventory.unmatchedResponses");
				continue;
			}
			if (outcome.skipped() > 0) DebugStats.add("inventory.skippedResponses", outcome.skipped());
			if (!outcome.accepted()) {
				rejected = true;
				DebugStats.inc("inventory.rejected");
				DebugStats.note("inventory.lastRejection", response.getResult().name());
				Talrorix.LOG.debug("Talrorix inventory: request {} rejected: {}",
						response.getRequestId(), response.getResult());
				// Two net id rejections in a row trigger a mismatch resync.
				if (response.getResult() == ItemStackResponseStatus.INVALID_ITEM_NET_ID) {
					consecutiveNetIdErrors++;
				}
			} else consecutiveNetIdErrors = 0;
			unknown |= outcome.unknownItems();
		}
		rebuildAndPush();
		if (rejected) resync();
		if (unknown || consecutiveNetIdErrors >= 2) {
			requestMismatchResync();
		}
	}

	/**
	 * INVALID_ITEM_NET_ID rejections since the last accepted response or mismatch report.
	 */
	int consecutiveNetIdErrors;

	/** Reports an inventory mismatch to Bedrock so it resends the inventory. */
	void requestMismatchResync() {
		// Reset so that two fresh net id errors are needed before the next report.
		consecutiveNetIdErrors = 0;
		var mismatch = new InventoryTransactionPacket();
		mismatch.setTransactionType(InventoryTransactionType.INVENTORY_MISMATCH);
		session.sendBedrock(mismatch);
		DebugStats.inc("inventory.mismatchResyncs");
	}

	// ----------------------------------------------------------------- tick

	void onTick() {
		tick++;
		// Example: opened at tick 100, this fires on tick 111, the first tick where tick - 100
		// exceeds 10.
		if (inventoryOpen && !inventoryAcked && (transientInventory || !waitingForInventory.isEmpty())
				&& tick - inventoryOpenTick > INVENTORY_OPEN_TIMEOUT) {
			inventoryAcked = true;
			TransientInventory.onAcked(this);
			flushWaitingRequests();
		}
		TransientInventory.onTickEnd(this);
		// Expired predictions change derived slots, so a rebuild follows whenever any expire.
		int expired = mirror.expire(tick, PENDING_MAX_AGE);
		if (expired > 0) {
			DebugStats.add("inventory.expiredRequests", expired);
			rebuildAndPush();
		}
		if (open != null) Containers.tick(this);
	}

	/** Java slot indices whose displayed item differs from the mirror; -1
	 * marks a mismatching carried item. */
	Set<Integer> javaMismatches(MenuLayout layout, List<ItemStack> javaItems, ItemStack carried) {
		// Insertion order keeps slots ascending with -1 last. Only indices present in both the
		// layout and the Java list are checked, and unmapped or output slots are skipped.
		Set<Integer> out = new LinkedHashSet<>();
		for (int javaSlot = 0; javaSlot < Math.min(layout.size(), javaItems.size()); javaSlot++) {
			MenuLayout.Spec spec = layout.spec(javaSlot);
			if (spec.slot() == null || spec.kind() == MenuLayout.Kind.OUTPUT) continue;
			if (!matches(javaItems.get(javaSlot), mirror.get(spec.slot()))) out.add(javaSlot);
		}
		if (!matches(carried, mirror.get(BSlot.CURSOR))) out.add(-1);
		return out;
	}

	/**
	 * Empty on both sides counts as a match; otherwise the Java stack is mapped to Bedrock and
	 * must match in count and sameItem, e.g. 16 against 15 of the same item is a mismatch.
	 */
	boolean matches(ItemStack java, ItemData bedrock) {
		if (java == null || java.isEmpty()) return ItemTranslator.isEmpty(bedrock);
		if (ItemTranslator.isEmpty(bedrock)) return false;
		ItemData mapped = ItemTranslator.toBedrock(session, java);
		return mapped.getCount() == bedrock.getCount()
				&& ItemTranslator.sameItem(mapped, bedrock);
	}
}
