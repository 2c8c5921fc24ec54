package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.item.BedrockItemRegistry;
import dev.talrorix.translate.item.ItemComponents;
import dev.talrorix.translate.item.ItemTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftCreativeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftResultsDeprecatedAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CreateAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundCursorItemDragPacket;

/**
 * Java → Bedrock. A click's before/after is mirrored, per-slot changes are computed, the bundle
 * bookkeeping rides along, and the whole thing goes out as one request that is first simulated — a click is
 * trusted only when its request reproduces the server's after, otherwise the inventory is resynced.
 */
final class ClickTranslator {

    /** One slot (or cursor) whose item changed under the click, translated for Bedrock. */
    record Change(MenuLayout.Spec spec, ItemData before, ItemData after) {

        /**
         * Positive when the slot gained items. For example, 10 before and 16 after gives +6, and
         * an empty side counts as 0.
         */
        int delta() {
            return count(after) - count(before);
        }

        /** A different item in a slot that was and stays non-empty. */
        boolean replaced() {
            return !ItemTranslator.isEmpty(before)
                    && !ItemTranslator.isEmpty(after)
                    && !ItemTranslator.sameItem(before, after);
        }

        /** The item involved, whichever side it ended on. */
        ItemData kind() {
            // When after is empty the item left the slot, so the before item is the one involved.
            return ItemTranslator.isEmpty(after) ? before : after;
        }
    }

    /** The cursor, as a place-on/take-off target. */
    static final MenuLayout.Spec CURSOR = new MenuLayout.Spec(
            BSlot.CURSOR, ContainerSlotType.CURSOR, 0, MenuLayout.Kind.NORMAL);

    /** The created-output slot that crafted and created items are taken from. */
    static final MenuLayout.Spec OUT =
            new MenuLayout.Spec(BSlot.CREATED_OUTPUT, ContainerSlotType.CREATED_OUTPUT, BSlot.UI_CREATED_OUTPUT, MenuLayout.Kind.OUTPUT);

    private static final int OUTSIDE = -999; // the "outside the window" slot
    static final int MAX_AMOUNT = 64;

    private ClickTranslator() {}

    static int count(ItemData item) {
        return ItemTranslator.isEmpty(item) ? 0 : item.getCount();
    }

    static void onClick(InventoryTracker t, InventoryPayloads.Click click) {
        MenuLayout layout = layoutFor(t, click.containerId());
        if (layout == null) {
            t.resync();
            return;
        }
        // A drag arrives as header/slot/footer clicks; only the footer carries the real change, the start
        // header begins a Bedrock cursor drag.
        if (click.input() == ContainerInput.QUICK_CRAFT) {
            // Header 0 starts the drag, 1 adds a slot and 2 is the footer. Only the footer goes
            // on, and header 1 sends nothing.
            int step = AbstractContainerMenu.getQuickcraftHeader(click.button());
            if (step != 2) {
                if (step == 0) cursorDrag(t, ServerboundCursorItemDragPacket.State.START);
                return;
            }
        }
        // changes() indexes both lists by layout position, so a size mismatch cannot be mapped.
        if (click.before().size() != layout.size() || click.after().size() != layout.size()) {
            DebugStats.inc("inventory.layoutMismatch");
            endDrag(t, click);
            t.resync();
            return;
        }
        // The click was computed against the pre-state, so check that the mirror agrees with it first.
        if (!t.javaMismatches(layout, click.before(), click.carriedBefore()).isEmpty()) {
            DebugStats.inc("inventory.staleClicks");
            endDrag(t, click);
            t.resync();
            return;
        }

        boolean handled;
        // The slot >= 0 test keeps the outside slot (-999) and other negative slots off the craft
        // path, even when outputSlot is negative.
        if (click.slot() >= 0 && click.slot() == layout.outputSlot && click.origin() == InventoryPayloads.ClickOrigin.CLICK) {
            handled = craftClick(t, layout, click);
            // Whatever survived the craft still has to match Java.
            t.resync();
        } else {
            handled = transfer(t, layout, click);
        }
        endDrag(t, click);
        if (!handled) t.resync();
    }

    /** A begun drag must always be released, whether its footer went through or was refused. */
    private static void endDrag(InventoryTracker t, InventoryPayloads.Click click) {
        if (click.input() == ContainerInput.QUICK_CRAFT) cursorDrag(t, ServerboundCursorItemDragPacket.State.STOP);
    }

    /**
     * The layout a click's container id names, or null when there is nothing to map it onto. Id 0 is the
     * inventory menu, which only applies while no Java container is open; any other id must be the open
     * container's.
     */
    private static MenuLayout layoutFor(InventoryTracker t, int containerId) {
        OpenContainer open = t.open;
        if (containerId == 0) {
            // Id 0 during an open Java container has no layout, so the click resyncs.
            return open != null && open.javaOpen ? null : t.inventoryLayout;
        }
        return open != null && open.javaOpen && !open.pendingClose && open.layout != null
                && open.javaId == containerId ? open.layout : null;
    }

    /** Tells the Bedrock client that a cursor drag started or ended. */
    private static void cursorDrag(InventoryTracker t, ServerboundCursorItemDragPacket.State state) {
        if (t.session.protocol() < 2225) return; // older clients do not get the packet
        ServerboundCursorItemDragPacket packet = new ServerboundCursorItemDragPacket();
        packet.setState(state);
        t.session.sendBedrock(packet);
    }

    /** Everything except the craft click — one request, or a resync. */
    static boolean transfer(InventoryTracker t, MenuLayout layout, InventoryPayloads.Click click) {
        List<Change> changes = changes(t, layout, click.before(), click.after(),
                click.carriedBefore(), click.carriedAfter());
        if (changes == null) return false; // a change Bedrock cannot represent at all

        // The offhand is not part of non-inventory menus, so its change is added separately.
        if (!layout.inventoryMenu && click.offhandBefore() != null
                && !ItemStack.matches(click.offhandBefore(), click.offhandAfter())) {
            MenuLayout.Spec offhand = new MenuLayout.Spec(BSlot.OFFHAND, ContainerSlotType.OFFHAND,
                    1, MenuLayout.Kind.OFFHAND);
            // The before side is the mirror's offhand, not the Java offhandBefore.
            changes.add(new Change(offhand, t.item(BSlot.OFFHAND), ItemTranslator.toBedrock(t.session, click.offhandAfter())));
        }

        if (changes.isEmpty()) return true; // nothing to send
        if (!allowed(t, changes)) {
            DebugStats.inc("inventory.vetoed");
            return false;
        }

        // Only a drop click lets leftover source items become drops. Otherwise plan fails on them.
        boolean drop = click.input() == ContainerInput.THROW || click.slot() == OUTSIDE;
        InventoryTracker.RequestBuilder request = t.request();
        List<InventoryTracker.RequestBuilder> creative = new ArrayList<>();
        if (!plan(t, changes, drop, request, creative)) return false;
        // Each creative create is submitted as its own request ahead of the main one. A refusal
        // aborts the click, and the caller resyncs.
        for (InventoryTracker.RequestBuilder r : creative) if (!t.submit(r)) return false;
        if (request.isEmpty()) return true; // the whole effect was creative creates
        // Simulate the request against the mirror and accept it only when the result is what the server answered.
        RequestSimulator.Result result = t.simulate(request);
        // A failed or non-reproducing simulation sends nothing, and the false return makes onClick
        // resync.
        if (result.ok() && reproduces(result.after(), changes)) {
            return t.submit(request);
        }
        DebugStats.inc("inventory.unreproducible");
        return false;
    }

    /** Java before/after → per-slot changes, with the bundle bookkeeping added on; null when a
     * changed slot has no Bedrock representation. */
    static List<Change> changes(InventoryTracker t, MenuLayout layout,
                                        List<ItemStack> before, List<ItemStack> after,
                                        ItemStack carriedBefore, ItemStack carriedAfter) {
        List<Change> out = new ArrayList<>();
        for (int i = 0; i < layout.size(); i++) {
            if (ItemStack.matches(before.get(i), after.get(i))) continue;
            MenuLayout.Spec spec = layout.spec(i);
            if (spec.kind() == MenuLayout.Kind.OUTPUT) continue; // output slots are not tracked as changes
            if (spec.slot() == null) return null;                // a layout slot the mirror has no home for
            // The before side comes from the mirror rather than from Java's list. onClick has
            // already checked that the two agree.
            out.add(new Change(spec, t.item(spec.slot()), ItemTranslator.toBedrock(t.session, after.get(i))));
            // Bundle bookkeeping is appended directly after the slot change it belongs to.
            BundleSync.addChanges(t, before.get(i), after.get(i), t.item(spec.slot()), out);
        }
        if (!ItemStack.matches(carriedBefore, carriedAfter)) {
            out.add(new Change(CURSOR, t.item(BSlot.CURSOR), ItemTranslator.toBedrock(t.session, carriedAfter)));
            BundleSync.addChanges(t, carriedBefore, carriedAfter, t.item(BSlot.CURSOR), out);
        }
        return out;
    }

    /** Rejects changes the Bedrock client would refuse: items not allowed in the offhand, and moves of
     * locked items. */
    static boolean allowed(InventoryTracker t, List<Change> changes) {
        BedrockItemRegistry registry = t.session.state(BedrockItemRegistry.class);
        for (Change c : changes) {
            // The slot is never null here, because changes() returns null for a slot without a
            // mirror home, and the cursor and offhand specs carry theirs.
            if (c.spec().slot().area() == BSlot.Area.OFFHAND
                    && !ItemTranslator.isEmpty(c.after())
                    && !registry.allowedInOffhand(c.after().getDefinition().getIdentifier())) {
                return false;
            }
            // The lock is read from the slot's prior content only.
            int lock = ItemComponents.lockMode(c.before());
            // Lock mode 1: the slot's content must stay as it is. Lock mode 2: the item may not leave the
            // player's side, and may only move within it.
            if (lock == 1 && !Mirror.sameView(c.before(), c.after())) return false;
            if (lock == 2) {
                for (Change other : changes) {
                    BSlot.Area area = other.spec().slot().area();
                    boolean playerSide = area == BSlot.Area.INVENTORY || area == BSlot.Area.ARMOR
                            || area == BSlot.Area.OFFHAND || other.spec().slot().isCursor();
                    // Any slot outside the player's side that gains the same item as the lock-2
                    // stack refuses the whole click.
                    if (!playerSide && other.delta() > 0
                            && ItemTranslator.sameItem(other.after(), c.before())) return false;
                }
                // A lock-2 item whose count drops while no slot gains anything has left the
                // inventory entirely, for example by a drop, so it is refused.
                if (c.delta() < 0 && changes.stream().noneMatch(o -> o.delta() > 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Changes to a request: a replaced pair becomes a SWAP, the rest MOVEs (or creative creates), and a
     * leftover becomes a drop when the click drops. A leftover with nowhere to go fails.
     */
    static boolean plan(InventoryTracker t, List<Change> changes, boolean drop,
                        InventoryTracker.RequestBuilder request,
                        List<InventoryTracker.RequestBuilder> creative) {
        List<Change> replaced = changes.stream().filter(Change::replaced).toList();
        if (!replaced.isEmpty()) {
            // A swap must be the only effect. Any bundle bookkeeping or offhand change alongside
            // the two replaced slots makes the size differ from 2, and the click is refused.
            if (replaced.size() != 2 || changes.size() != 2) return false;
            Change a = replaced.get(0), b = replaced.get(1);
            if (!Mirror.sameView(a.after(), b.before()) || !Mirror.sameView(b.after(), a.before())) {
                return false; // not an exchange of the two stacks
            }
            // The cursor goes second in the swap.
            if (b.spec().slot().isCursor()) request.swap(a.spec(), b.spec());
            else request.swap(b.spec(), a.spec());
            return true;
        }

        // Group changes by item, then pair sources with sinks inside each group.
        List<List<Change>> groups = new ArrayList<>();
        for (Change c : changes) {
            // A count-neutral change, such as the same item with different components, yields no
            // action here. The simulation check in transfer then rejects it unless the mirror
            // already matches.
            if (c.delta() == 0) continue;
            List<Change> group = null;
            for (List<Change> g : groups) {
                if (ItemTranslator.sameItem(g.getFirst().kind(), c.kind())) { group = g; break; }
            }
            if (group == null) groups.add(group = new ArrayList<>());
            group.add(c);
        }

        for (List<Change> group : groups) {
            List<Change> sources = group.stream().filter(c -> c.delta() < 0).toList();
            List<Change> sinks = group.stream().filter(c -> c.delta() > 0).toList();
            // Sources are paid out greedily in list order. For example, sources of -5 and -3 and a
            // sink of +6 give a move of 5 from the first source and 1 from the second. The second
            // source keeps 2, which are dropped on a drop click and otherwise fail the plan.
            int[] left = new int[sources.size()];
            for (int i = 0; i < left.length; i++) left[i] = -sources.get(i).delta();

            for (Change sink : sinks) {
                int need = sink.delta();
                for (int i = 0; i < sources.size() && need > 0; i++) {
                    int n = Math.min(need, left[i]);
                    if (n <= 0) continue;
                    request.move(n, sources.get(i).spec(), sink.spec());
                    left[i] -= n;
                    need -= n;
                }
                if (need > 0) { // nothing to take it from: only creative mode can create items
                    if (!t.creativeMode()) return false;
                    InventoryTracker.RequestBuilder create = creativeCreate(t, sink.kind(), need, sink.spec());
                    if (create == null) return false;
                    creative.add(create);
                }
            }
            for (int i = 0; i < sources.size(); i++) {
                if (left[i] <= 0) continue;
                if (!drop) return false; // items removed with nowhere to go
                request.drop(left[i], sources.get(i).spec());
            }
        }
        return true;
    }

    /** A creative request creating `count` of `item` and moving it into `destination`, or dropping it when
     * there is none. Null when the item has no creative entry. */
    static InventoryTracker.RequestBuilder creativeCreate(InventoryTracker t, ItemData item, int count,
                                                                          MenuLayout.Spec destination) {
        int netId = t.creative.netIdFor(item);
        if (netId <= 0) return null;
        ItemData created = t.creative.item(netId);
        InventoryTracker.RequestBuilder r = t.request()
                .craft(new CraftCreativeAction(netId, 1))
                .craft(new CraftResultsDeprecatedAction(new ItemData[]{ItemTranslator.withCount(created, count)}, 1));
        if (destination == null) r.drop(count, OUT);
        else r.move(count, OUT, destination);
        return r;
    }

    /** Every changed slot in the simulated result must hold the server's after-state. */
    static boolean reproduces(Map<BSlot, ItemData> simulated, List<Change> changes) {
        for (Change c : changes) {
            ItemData result = simulated.get(c.spec().slot());
            // A slot absent from the simulated map was not touched by the request, so the mirror's
            // prior content stands.
            if (result == null) result = c.before();
            if (!Mirror.sameView(result, c.after())) return false;
        }
        return true;
    }

    /* === Craft output === */

    /** A click on the craft output slot, translated into a craft request for the click type. */
    static boolean craftClick(InventoryTracker t, MenuLayout layout, InventoryPayloads.Click click) {
        // Without a plan there is nothing to craft, so the click falls back to a resync.
        Workstations.CraftPlan plan = t.workstations.plan(layout);
        if (plan == null) return false;

        // How many crafts fit in one stack of output, and in one stack of each input.
        ItemData output = plan.output();
        // One craft yields `per` items, so a stack fits max/per crafts, and each input stack fits
        // 64/perCraft. For example, output count 4 with a max stack of 16 gives 16/4 = 4 crafts,
        // and an input of 3 per craft allows 64/3 = 21, so stackCrafts is 4. Each term is floored
        // at one craft.
        int per = Math.max(1, output.getCount());
        int max = ItemTranslator.maxStack(t.session, output);
        int stackCrafts = Math.max(1, Math.min(MAX_AMOUNT, max) / per);
        for (Workstations.Consume consume : plan.consumes()) {
            stackCrafts = Math.min(stackCrafts, Math.max(1, MAX_AMOUNT / Math.max(1, consume.perCraft())));
        }

        List<Move> moves = new ArrayList<>();
        int times = 1;
        switch (click.input()) {
            case PICKUP -> {
                // The output can only join a cursor stack of the same item that has room for it.
                ItemData cursor = t.item(BSlot.CURSOR);
                // Returning true here means nothing is sent for a cursor that cannot take the
                // output.
                if (!ItemTranslator.isEmpty(cursor)
                        && (!ItemTranslator.sameItem(cursor, output) || cursor.getCount() + per > max)) return true;
                moves.add(new Move(CURSOR, per));
            }
            case QUICK_MOVE -> {
                // Craft as many times as the inventory can hold, down to one.
                times = Math.min(plan.maxTimes(), stackCrafts);
                while (times > 0 && !distribute(t, layout, output, per * times, max, moves)) times--;
                if (times <= 0) return true; // the inventory cannot hold even one craft
            }
            case SWAP -> {
                // Button 40 is the offhand and 0–8 the hotbar. Anything else has no target.
                MenuLayout.Spec target = hotbarOrOffhand(layout, click.button());
                if (target == null) return false;
                ItemData there = t.item(target.slot());
                if (!ItemTranslator.isEmpty(there)
                        && (!ItemTranslator.sameItem(there, output) || there.getCount() + per > max)) return true;
                if (target.slot().area() == BSlot.Area.OFFHAND && !t.session.state(BedrockItemRegistry.class)
                        .allowedInOffhand(output.getDefinition().getIdentifier())) return false;
                moves.add(new Move(target, per));
            }
            case THROW -> {
                // Button 0 throws one craft, otherwise as many as a stack allows.
                return throwCraft(t, layout, plan, click.button() == 0 ? 1 : Math.min(plan.maxTimes(), stackCrafts));
            }
            default -> { return false; }
        }
        boolean sent = t.submit(craftRequest(t, layout, plan, times, moves));
        if (sent) DebugStats.inc("inventory.crafts");
        return sent;
    }

    /** The craft request: the plan's head actions, the consumes × times, the output to each destination, and
     * any extra outputs placed into the inventory or dropped. */
    private static InventoryTracker.RequestBuilder craftRequest(InventoryTracker t, MenuLayout layout,
                                                                Workstations.CraftPlan plan, int times,
                                                                List<Move> moves) {
        InventoryTracker.RequestBuilder r = t.request();
        r.filterStrings = plan.filters();
        r.origin = plan.origin();
        for (ItemStackRequestAction head : plan.heads().apply(times)) r.craft(head);
        for (Workstations.Consume consume : plan.consumes()) r.consume(consume.perCraft() * times, consume.slot());
        r.remainders.putAll(plan.remainders());
        // With extra outputs, each result is selected with a CREATE before it is moved.
        boolean multi = !plan.extras().isEmpty();
        // CreateAction(0) selects the primary result before its moves. The extras are selected
        // afterwards with indices 1 and up.
        if (multi) r.craft(new CreateAction(0));
        for (Move m : moves) {
            if (m.to() == null) r.drop(m.count(), OUT);
            else r.move(m.count(), OUT, m.to());
        }
        for (int i = 0; multi && i < plan.extras().size(); i++) {
            ItemData extra = plan.extras().get(i);
            r.craft(new CreateAction(i + 1));
            int total = extra.getCount() * times;
            // Place against the state the request has produced so far, so earlier moves are accounted for.
            RequestSimulator.Result sofar = t.simulate(r);
            List<Move> placed = new ArrayList<>();
            int left = addToInventory(t, layout, extra, total, ItemTranslator.maxStack(t.session, extra),
                    slot -> {
                        // A failed simulation, or a slot the request has not touched, falls back
                        // to the mirror's contents.
                        ItemData item = sofar.ok() ? sofar.after().get(slot) : null;
                        return item != null ? item : t.item(slot);
                    }, placed);
            for (Move m : placed) r.move(m.count(), OUT, m.to());
            // Leftovers are dropped in chunks of at most 64. For example, 150 gives drops of 64,
            // 64 and 22.
            for (int n = left; n > 0; n -= Math.min(n, MAX_AMOUNT))
                r.drop(Math.min(n, MAX_AMOUNT), OUT); // does not fit: dropped
        }
        return r;
    }

    /** Crafts one at a time onto the cursor, re-planning after each, while the output stays the same, then
     * drops what is on the cursor. */
    private static boolean throwCraft(InventoryTracker t, MenuLayout layout, Workstations.CraftPlan plan, int crafts) {
        if (!ItemTranslator.isEmpty(t.item(BSlot.CURSOR))) return true; // don't clobber a carried stack
        int per = Math.max(1, plan.output().getCount());
        int taken = 0;
        Workstations.CraftPlan current = plan;
        // Only the first craft uses the given plan unconditionally. Later crafts continue only
        // while the re-planned output is the same item with the same count, and only up to
        // `crafts` times.
        for (int i = 0; i < crafts && current != null
                && (i <= 0 || ItemTranslator.sameItem(current.output(), plan.output()) && current.output().getCount() == per); i++) {
            // Every craft is its own submitted request of one craft onto the cursor.
            if (!t.submit(craftRequest(t, layout, current, 1, List.of(new Move(CURSOR, per))))) {
                // A refusal after a success still drops what was crafted so far.
                if (taken == 0) return false;
                break;
            }
            taken += per;
            DebugStats.inc("inventory.crafts");
            // Re-planning reflects the inputs the previous craft consumed.
            current = t.workstations.plan(layout); // null once the inputs run out
        }
        ItemData cursor = t.item(BSlot.CURSOR);
        if (ItemTranslator.isEmpty(cursor)) return true;
        return t.submit(t.request().drop(Math.min(cursor.getCount(), MAX_AMOUNT), CURSOR));
    }

    record Move(MenuLayout.Spec to, int count) {}

    /**
     * Spread `total` across the player's inventory as Moves, first topping up existing stacks, then into
     * empty slots, hotbar first, both in reverse order. Returns whether everything fit.
     */
    static boolean distribute(InventoryTracker t, MenuLayout layout, ItemData item, int total, int max,
                                      List<Move> moves) {
        moves.clear();
        // Indices 0–8 are the hotbar and 9–35 the main inventory. The order visits 8..0 and then
        // 35..9.
        int[] order = new int[36];
        for (int i = 0; i < 9; i++) order[i] = 8 - i;   // hotbar, reverse
        for (int i = 0; i < 27; i++) order[9 + i] = 35 - i; // main, reverse
        int left = total;
        int[] counts = new int[36]; // the planned size of each inventory slot as the plan builds up
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int index : order) {
                if (left <= 0) break;
                ItemData there = t.item(BSlot.inventory(index));
                // A non-zero planned count overrides the mirror, so a slot topped up earlier in
                // the plan is not counted again from its old size.
                int current = counts[index] > 0 ? counts[index] : count(there);
                boolean empty = ItemTranslator.isEmpty(there) && counts[index] == 0;
                if (pass == 0 && !empty && (ItemTranslator.isEmpty(there) || ItemTranslator.sameItem(there, item))
                        && current < max) {
                    int n = Math.min(left, max - current);
                    counts[index] = current + n;
                    moves.add(new Move(layout.spec(layout.javaSlot(BSlot.inventory(index))), n));
                    left -= n;
                } else if (pass == 1 && empty) {
                    // The second pass fills empty slots, each up to the max stack.
                    int n = Math.min(left, max);
                    counts[index] = n;
                    moves.add(new Move(layout.spec(layout.javaSlot(BSlot.inventory(index))), n));
                    left -= n;
                }
            }
        }
        // On false, `moves` still holds a partial plan. The caller's next attempt clears it.
        return left == 0;
    }

    /**
     * Put `total` of `item` into the player's inventory as Moves: stacks of the same item first, then empty
     * slots, each capped at `max`. Slot contents are read through `view`. Returns what did not fit.
     */
    static int addToInventory(InventoryTracker t, MenuLayout layout, ItemData item, int total, int max,
                              Function<BSlot, ItemData> view, List<Move> moves) {
        int left = total;
        int[] counts = new int[36];
        boolean[] empty = new boolean[36];
        for (int i = 0; i < 36; i++) {
            ItemData there = view.apply(BSlot.inventory(i));
            empty[i] = ItemTranslator.isEmpty(there);
            // -1 marks slots that cannot be topped up, because they are empty or hold a different
            // item.
            counts[i] = empty[i] || !ItemTranslator.sameItem(there, item) ? -1 : there.getCount();
        }
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < 36 && left > 0; i++) {
                // Unlike distribute, this walks slots 0..35 in order. For example, with max 16, a
                // slot already holding 10 of the item and a total of 20, 6 go into that slot and
                // 14 into the first empty slot.
                int room = pass == 0 ? (counts[i] < 0 ? 0 : max - counts[i]) : (empty[i] ? max : 0);
                // Each move is also capped at 64, independent of max.
                int n = Math.min(Math.min(left, room), MAX_AMOUNT);
                if (n <= 0) continue;
                int javaSlot = layout.javaSlot(BSlot.inventory(i));
                if (javaSlot < 0) continue; // not part of this menu
                moves.add(new Move(layout.spec(javaSlot), n));
                // After an empty slot is filled in the second pass, it is no longer counted as
                // empty.
                if (pass == 1) {
                    empty[i] = false;
                    counts[i] = n;
                } else {
                    counts[i] += n;
                }
                left -= n;
            }
        }
        return left;
    }

    /** The hotbar slot for buttons 0–8, the offhand for button 40, otherwise null. */
    private static MenuLayout.Spec hotbarOrOffhand(MenuLayout layout, int button) {
        if (button >= 0 && button < 9) return layout.spec(layout.javaSlot(BSlot.inventory(button)));
        if (button == 40) return new MenuLayout.Spec(BSlot.OFFHAND, ContainerSlotType.OFFHAND,
                1, MenuLayout.Kind.OFFHAND);
        return null;
    }
}
