/*
 * Replays the actions of one item-stack request against an overlay map that starts with only the
 * creation-output slot. Untouched slots are read through the Context, and every change goes into
 * the overlay, so the caller sees the outcome only through Result.after. Transfers, swaps and
 * removals share the get, transfer and remove helpers. Crafting needs a set order: a craft-results
 * action announces results, and each create action then places one of them into the output slot,
 * from which later transfers take it. A create with no announced results fails, and on success the
 * output slot is reset to air.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.translate.item.ItemTranslator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ConsumeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftCreativeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftResultsDeprecatedAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CreateAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.DestroyAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.DropAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.SwapAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.TransferItemStackRequestAction;

/**
 * Replays a bedrock item-stack request over a virtual copy of the slots, plus
 * the shared creation-output slot, so the request can be validated action by
 * action. The first invalid action fails the whole request.
 */
final class RequestSimulator {

    /**
     * Lookups supplied by the caller; simulate only calls these three methods, and all changes are
     * kept in its own overlay map.
     */
    interface Context {
        /** Item in a bedrock slot of the current layout. */
        ItemData get(BSlot slot);

        /** Max stack size for the item. */
        int maxStack(ItemData item);

        /** Definition of a creative item network id, or null. */
        ItemData creativeItem(int networkId);
    }

    /**
     * after holds only the slots the request touched, plus the output slot reset to air, in
     * first-touch order because of the LinkedHashMap; dropped lists stacks given to drop actions;
     * on failure both are empty and error describes the first bad action.
     */
    record Result(Map<BSlot, ItemData> after, List<ItemData> dropped, String error) {
        boolean ok() {
            return error == null;
        }
    }

    private RequestSimulator() {
    }

    /**
     * Runs the actions in order and stops at the first one that yields an error string; results,
     * created and times carry state from a craft-results action to the create actions after it.
     */
    static Result simulate(Context ctx, ItemStackRequestAction[] actions) {
        Map<BSlot, ItemData> state = new LinkedHashMap<>();
        List<ItemData> dropped = new ArrayList<>();
        ItemData[] results = null;
        boolean[] created = null;
        // Multiplier for every created result; it stays 1 if no craft-results action appears.
        int times = 1;
        // Seeded with air so get never falls back to the context for this slot.
        state.put(BSlot.CREATED_OUTPUT, ItemData.AIR);

        for (ItemStackRequestAction action : actions) {
            String error = switch (action) {
                // The guarded count checks come before the general cases for the same types,
                // because the first matching case wins.
                case TransferItemStackRequestAction t when t.getCount() > ClickTranslator.MAX_AMOUNT -> "amount " + t.getCount() + " over 64";
                case DropAction d when d.getCount() > ClickTranslator.MAX_AMOUNT -> "amount " + d.getCount() + " over 64";
                case DestroyAction d when d.getCount() > ClickTranslator.MAX_AMOUNT -> "amount " + d.getCount() + " over 64";
                case ConsumeAction c when c.getCount() > ClickTranslator.MAX_AMOUNT -> "amount " + c.getCount() + " over 64";
                case TransferItemStackRequestAction t ->
                        transfer(ctx, state, t.getCount(), BSlot.of(t.getSource()), BSlot.of(t.getDestination()));
                case SwapAction swap -> {
                    BSlot a = BSlot.of(swap.getSource());
                    BSlot b = BSlot.of(swap.getDestination());
                    // Swapping a slot with itself is refused rather than treated as a no-op.
                    if (a.equals(b)) yield "swap with itself";
                    // Both items are read before either write, so the second put does not see the
                    // first.
                    ItemData ia = get(ctx, state, a);
                    ItemData ib = get(ctx, state, b);
                    state.put(a, ib);
                    state.put(b, ia);
                    yield null;
                }
                case DropAction d -> remove(ctx, state, BSlot.of(d.getSource()), d.getCount(), dropped);
                // Destroy and consume pass no sink, so the removed items do not appear in dropped.
                case DestroyAction d -> remove(ctx, state, BSlot.of(d.getSource()), d.getCount(), null);
                case ConsumeAction c -> remove(ctx, state, BSlot.of(c.getSource()), c.getCount(), null);
                case CraftResultsDeprecatedAction r -> {
                    results = r.getResultItems();
                    // A times-crafted of zero or less counts as one.
                    times = Math.max(1, r.getTimesCrafted());
                    created = new boolean[results == null ? 0 : results.length];
                    // A single non-empty result fills the output at once and is marked created, so
                    // a later create of slot 0 fails as created twice; e.g. a result of count 2
                    // crafted 3 times puts 6 in the output slot with net id 0.
                    if (results != null && results.length == 1 && !ItemTranslator.isEmpty(results[0])) {
                        created[0] = true;
                        state.put(BSlot.CREATED_OUTPUT, ItemTranslator.withNetId(
                                ItemTranslator.withCount(results[0], results[0].getCount() * times), 0));
                    }
                    yield null;
                }
                // each announced result may be created once, and only into an empty output slot
                case CreateAction c -> {
                    // The index must fall inside the announced results; this also guards created,
                    // which is non-null whenever results is.
                    if (results == null || c.getSlot() < 0 || c.getSlot() >= results.length) {
                        yield "create without results";
                    }
                    if (created[c.getSlot()]) {
                        yield "result " + c.getSlot() + " created twice";
                    }
                    // A previous result must first be moved out by a transfer before the next one
                    // can be created.
                    if (!ItemTranslator.isEmpty(get(ctx, state, BSlot.CREATED_OUTPUT))) {
                        yield "create over a result still in slot 50";
                    }
                    created[c.getSlot()] = true;
                    ItemData r = results[c.getSlot()];
                    state.put(BSlot.CREATED_OUTPUT,
                            ItemTranslator.withNetId(ItemTranslator.withCount(r, r.getCount() * times), 0));
                    yield null;
                }
                // a creative item is created at its maximum stack size
                case CraftCreativeAction c -> {
                    ItemData item = ctx.creativeItem(c.getCreativeItemNetworkId());
                    if (item == null) yield "unknown creative item " + c.getCreativeItemNetworkId();
                    // Replaces whatever is in the output slot, unlike create, which requires the
                    // slot to be empty.
                    state.put(BSlot.CREATED_OUTPUT,
                            ItemTranslator.withNetId(ItemTranslator.withCount(item, ctx.maxStack(item)), 0));
                    yield null;
                }
                default -> null;
            };
            // Changes made by earlier actions are discarded; the caller gets empty collections
            // with the error.
            if (error != null) return new Result(Map.of(), List.of(), error);
        }
        // anything left in the output slot is discarded
        state.put(BSlot.CREATED_OUTPUT, ItemData.AIR);
        return new Result(state, dropped, null);
    }

    // ---- the virtual layout ----

    private static ItemData get(Context ctx, Map<BSlot, ItemData> state, BSlot slot) {
        // Checks the overlay first, then the real slot; null from either becomes air, so callers
        // never receive null.
        ItemData item = state.get(slot);
        if (item == null) item = ctx.get(slot);
        return item == null ? ItemData.AIR : item;
    }

    /**
     * Moves count items between two slots in the overlay and returns an error string, or null on
     * success.
     */
    private static String transfer(Context ctx, Map<BSlot, ItemData> state, int count, BSlot from, BSlot to) {
        if (count <= 0) return "transfer of " + count;
        if (from.equals(to)) return "transfer to itself";
        ItemData src = get(ctx, state, from);
        ItemData dst = get(ctx, state, to);
        if (ItemTranslator.isEmpty(src)) return "transfer from empty " + from;
        if (src.getCount() < count) return "transfer of " + count + " from " + src.getCount();
        int newCount;
        if (ItemTranslator.isEmpty(dst)) {
            newCount = count;
            // A new stack is limited by the source item's max stack, a merge by the destination's.
            if (count > ctx.maxStack(src)) return "over max stack";
        } else {
            if (!ItemTranslator.sameItem(src, dst)) return "incomparable stacks";
            newCount = dst.getCount() + count;
            // E.g. a destination of 60 plus 5 with a max stack of 64 gives 65 and fails.
            if (newCount > ctx.maxStack(dst)) return "over max stack";
        }
        // Moving the whole stack places the source item itself, net id included, while a split
        // gets net id 0; e.g. source 10, count 4, empty destination: the destination gets 4 and
        // the source is left with 6.
        boolean whole = count == src.getCount();
        ItemData moved = ItemTranslator.isEmpty(dst)
                ? (whole ? src : ItemTranslator.withNetId(ItemTranslator.withCount(src, count), 0))
                // the existing stack grows and keeps its net id
                : ItemTranslator.withCount(dst, newCount);
        state.put(to, moved);
        state.put(from, whole ? ItemData.AIR : ItemTranslator.withCount(src, src.getCount() - count));
        return null;
    }

    private static String remove(Context ctx, Map<BSlot, ItemData> state, BSlot slot, int count, List<ItemData> sink) {
        ItemData item = get(ctx, state, slot);
        if (count <= 0) return "remove of " + count;
        // The count is validated before anything is recorded, so a failed removal leaves dropped
        // untouched.
        if (ItemTranslator.isEmpty(item) || item.getCount() < count) return "remove of " + count + " from " + slot;
        if (sink != null) sink.add(ItemTranslator.withCount(item, count));
        state.put(slot, ItemTranslator.withCount(item, item.getCount() - count));
        return null;
    }
}
