package dev.talrorix.translate.inventory;

import dev.talrorix.translate.item.ItemTranslator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponse;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponseContainer;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponseSlot;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponseStatus;

/**
 * One mirrored inventory: the server-confirmed item state per slot, the ordered queue of
 * unanswered item requests, and the prediction built by replaying those requests on top of
 * the confirmed state.
 */
final class Mirror {

    /**
     * One in-flight item request. {@code actions} is kept so {@link #rebuild} can replay the
     * request against the current confirmed state.
     */
    static final class Pending {
        final int id;
        final ItemStackRequestAction[] actions;
        /** Predicted state of slots at the time the request was sent. */
        final Map<BSlot, ItemData> predictedAtSend;
        /** Remainder items of the request, per slot. */
        final Map<BSlot, ItemData> remainders;
        final long sentTick;
        /** Set when a replay of this request no longer applied to the current state. */
        boolean replayFailed;

        Pending(int id, ItemStackRequestAction[] actions, Map<BSlot, ItemData> predictedAtSend,
                Map<BSlot, ItemData> remainders, long sentTick) {
            this.id = id;
            this.actions = actions;
            this.predictedAtSend = predictedAtSend;
            this.remainders = remainders;
            this.sentTick = sentTick;
        }
    }

    /**
     * @param unknownItems an OK response carried a slot this mirror had no usable base item for
     * @param skipped      older requests retired ahead of the matched one
     */
    record ResponseOutcome(boolean matched, boolean accepted, boolean unknownItems, int skipped) {
    }

    /** Server-confirmed slot state; predictions are layered on top of it. */
    private final Map<BSlot, ItemData> confirmed = new HashMap<>();

    /** Sparse prediction: absent slot = AIR. */
    private final Map<BSlot, ItemData> predicted = new HashMap<>();
    /** Slot → last pending request that touched it while the prediction was built. */
    private final Map<BSlot, Integer> pendingOf = new HashMap<>();
    private final Deque<Pending> pending = new ArrayDeque<>();
    private int nextRequestId = -1;

    ItemData get(BSlot slot) {
        ItemData item = predicted.get(slot);
        return item == null ? ItemData.AIR : item;
    }

    /** Server-confirmed content of a slot; never null (AIR when unknown). */
    ItemData confirmed(BSlot slot) {
        ItemData item = confirmed.get(slot);
        return item == null ? ItemData.AIR : item;
    }

    /**
     * Stack id to reference a slot by: the id of the pending request that last wrote it,
     * otherwise the predicted item's net id (0 when empty).
     */
    int netFor(BSlot slot) {
        // The id of the last pending request that wrote the slot wins over any item net id and is
        // returned as is.
        Integer request = pendingOf.get(slot);
        if (request != null) {
            return request;
        }
        ItemData item = get(slot);
        return ItemTranslator.isEmpty(item) ? 0 : item.getNetId();
    }

    /** Odd negative request ids, wrapping back to -1. */
    int nextRequestId() {
        int id = nextRequestId;
        nextRequestId -= 2;
        // Returned ids run -1, -3, -5 … down to -1073741823; the next step would go past -(2^30 -
        // 1), so the counter restarts at -1.
        if (nextRequestId < -((1 << 30) - 1)) {
            nextRequestId = -1;
        }
        return id;
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    Iterable<Pending> pending() {
        // This is the live queue, so later adds, responses and expiries show through it.
        return pending;
    }

    /** Oldest unanswered item request. */
    Pending oldestPending() {
        return pending.peekFirst();
    }

    // ----- confirmed state -----

    void setConfirmed(BSlot slot, ItemData item) {
        // Empty items are removed rather than stored, so confirmed stays sparse and
        // confirmed(slot) reports AIR for them.
        if (ItemTranslator.isEmpty(item)) {
            confirmed.remove(slot);
        } else {
            confirmed.put(slot, item);
        }
    }

    /** Drop confirmed state for one AREA (all dynamic ids when {@code dynamicId} is null). */
    void clear(BSlot.Area area, Integer dynamicId) {
        // With a non-null dynamicId, only slots of that area whose dynamic id matches are dropped.
        confirmed.keySet().removeIf(s -> s.area() == area
                && (dynamicId == null || s.dynamicId() == dynamicId.intValue()));
    }

    Set<BSlot> slots() {
        // Returns a copy, so a caller can keep it while a later rebuild clears and refills
        // predicted.
        return new HashSet<>(predicted.keySet());
    }

    /** Confirmed slots of one AREA (any dynamic id). */
    Set<BSlot> confirmedSlots(BSlot.Area area) {
        Set<BSlot> out = new HashSet<>();
        for (BSlot s : confirmed.keySet()) {
            if (s.area() == area) {
                out.add(s);
            }
        }
        return out;
    }

    // ----- queue transitions -----

    /**
     * Queue a just-built request and rebuild the prediction. Returns the slots whose
     * predicted view changed.
     */
    Set<BSlot> addPending(Pending request, RequestSimulator.Context ctx) {
        pending.addLast(request);
        return rebuild(ctx);
    }

    /**
     * Match an item response to its pending request, retiring it and every older one. An
     * unmatched response changes nothing. On OK, the reported slots are written into the
     * confirmed state.
     */
    ResponseOutcome onResponse(ItemStackResponse response) {
        // The search happens before anything is removed, so an unmatched response leaves the queue
        // and confirmed state untouched.
        Pending match = null;
        for (Pending p : pending) {
            if (p.id == response.getRequestId()) {
                match = p;
                break;
            }
        }
        if (match == null) {
            return new ResponseOutcome(false, false, false, 0);
        }
        int skipped = 0;
        // Removes from the head up to and including the match; every request ahead of it counts as
        // skipped.
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            it.remove();
            if (p == match) {
                break;
            }
            skipped++;
        }
        boolean unknown = false;
        // A non-OK response still retires the requests but writes nothing into confirmed.
        boolean ok = response.getResult() == ItemStackResponseStatus.OK;
        if (ok && response.getContainers() != null) {
            for (ItemStackResponseContainer container : response.getContainers()) {
                // Without a container name the dynamic id is null and the slot type falls back to
                // the container field.
                Integer dynamicId = container.getContainerName() == null ? null
                        : container.getContainerName().getDynamicId();
                ContainerSlotType type = container.getContainerName() != null
                        ? container.getContainerName().getContainer() : container.getContainer();
                if (container.getItems() == null) {
                    continue;
                }
                for (ItemStackResponseSlot entry : container.getItems()) {
                    BSlot slot = BSlot.of(type, entry.getSlot(), dynamicId);
                    // A count of zero or less means the server emptied the slot.
                    if (entry.getCount() <= 0) {
                        confirmed.remove(slot);
                        continue;
                    }
                    // Base item: the prediction at send, the request's remainders, the current
                    // prediction, then the previous confirmed item.
                    ItemData base = match.predictedAtSend.get(slot);
                    if (ItemTranslator.isEmpty(base)) {
                        base = match.remainders.get(slot);
                    }
                    if (ItemTranslator.isEmpty(base)) {
                        base = predicted.get(slot);
                    }
                    if (ItemTranslator.isEmpty(base)) {
                        base = confirmed.get(slot);
                    }
                    // No base item means there is no item identity to attach the count to, so the
                    // slot is left unchanged and the outcome is flagged.
                    if (ItemTranslator.isEmpty(base)) {
                        unknown = true;
                        continue;
                    }
                    // Only count and net id come from the server; e.g. a base of 64 stone with
                    // entry count 12 and net id 7 becomes 12 stone with net id 7.
                    ItemData item = ItemTranslator.withNetId(ItemTranslator.withCount(base,
                            entry.getCount()), entry.getStackNetworkId());
                    item = corrected(item, entry.getCustomName(), entry.getDurabilityCorrection());
                    confirmed.put(slot, item);
                }
            }
        }
        return new ResponseOutcome(true, ok, unknown, skipped);
    }

    /** Drop requests older than {@code maxAgeTicks}; returns how many were dropped. */
    int expire(long tick, long maxAgeTicks) {
        int dropped = 0;
        // Strictly older than maxAgeTicks is dropped; the scan stops at the first request that is
        // not, so only a run from the head is removed.
        while (!pending.isEmpty() && tick - pending.peekFirst().sentTick > maxAgeTicks) {
            pending.removeFirst();
            dropped++;
        }
        return dropped;
    }

    /** Forget every queued request. */
    void clearPending() {
        pending.clear();
    }

    /** Remove one queued request by id. */
    void removePending(int id) {
        pending.removeIf(p -> p.id == id);
    }

    // ----- prediction -----

    /**
     * Rebuild {@code predicted} from {@code confirmed} by replaying every unanswered request
     * through the request simulator. A request that no longer applies is flagged
     * {@link Pending#replayFailed} and contributes nothing. Returns the slots whose predicted
     * view changed.
     */
    Set<BSlot> rebuild(RequestSimulator.Context base) {
        // Snapshot of the previous view, used only to work out which slots changed.
        Map<BSlot, ItemData> old = new HashMap<>(predicted);
        predicted.clear();
        predicted.putAll(confirmed);
        pendingOf.clear();
        // Reads go through the prediction being built, so each request replays on top of the
        // results of the ones queued before it.
        RequestSimulator.Context ctx = new RequestSimulator.Context() {
            @Override
            public ItemData get(BSlot slot) {
                return Mirror.this.get(slot);
            }

            @Override
            public int maxStack(ItemData item) {
                return base.maxStack(item);
            }

            @Override
            public ItemData creativeItem(int id) {
                return base.creativeItem(id);
            }
        };
        for (Pending p : pending) {
            RequestSimulator.Result result = RequestSimulator.simulate(ctx, p.actions);
            if (!result.ok()) {
                // The request no longer applies to the current state.
                p.replayFailed = true;
                continue;
            }
            for (Map.Entry<BSlot, ItemData> e : result.after().entrySet()) {
                if (e.getKey().isCreatedOutput()) {
                    continue; // created output is not part of the prediction
                }
                if (ItemTranslator.isEmpty(e.getValue())) {
                    predicted.remove(e.getKey());
                } else {
                    predicted.put(e.getKey(), e.getValue());
                }
                // A later request touching the same slot overwrites this, so pendingOf keeps the
                // last writer.
                pendingOf.put(e.getKey(), p.id);
            }
        }
        Set<BSlot> changed = new LinkedHashSet<>();
        // The union covers slots that disappeared from the prediction as well as slots that
        // appeared in it.
        Set<BSlot> keys = new HashSet<>(old.keySet());
        keys.addAll(predicted.keySet());
        for (BSlot slot : keys) {
            if (!sameView(old.get(slot), predicted.get(slot))) {
                changed.add(slot);
            }
        }
        return changed;
    }

    /** Equal when both are empty, or both have the same count and the same item. */
    static boolean sameView(ItemData a, ItemData b) {
        boolean ea = ItemTranslator.isEmpty(a);
        boolean eb = ItemTranslator.isEmpty(b);
        // An empty item and a non-empty one never match; two empty items always do, whatever else
        // they carry.
        if (ea || eb) {
            return ea && eb;
        }
        return a.getCount() == b.getCount() && ItemTranslator.sameItem(a, b);
    }

    /** Apply the custom name and durability the server reported. */
    private static ItemData corrected(ItemData item, String customName, int durabilityCorrection) {
        NbtMap tag = item.getTag();
        // Renaming happens only for a non-empty name that differs from display.Name.
        boolean rename = customName != null && !customName.isEmpty()
                && !Objects.equals(customName, tag == null ? null : tag.getCompound("display",
                NbtMap.EMPTY).getString("Name", null));
        // A missing or non-numeric Damage counts as 0.
        int currentDamage = tag != null && tag.get("Damage") instanceof Number n ? n.intValue() : 0;
        // Only a positive correction that differs from the current damage
        boolean damage = durabilityCorrection > 0 && durabilityCorrection != currentDamage;
        // When nothing needs correcting, the same instance is returned unchanged.
        if (!rename && !damage) {
            return item;
        }
        // Building from the existing tag keeps every other key; only display.Name and Damage are
        // overwritten.
        NbtMapBuilder builder = tag == null ? NbtMap.builder() : tag.toBuilder();
        if (rename) {
            NbtMapBuilder display = (tag == null ? NbtMap.EMPTY : tag.getCompound("display",
                    NbtMap.EMPTY)).toBuilder();
            display.putString("Name", customName);
            builder.putCompound("display", display.build());
        }
        if (damage) {
            builder.putInt("Damage", durabilityCorrection);
        }
        return item.toBuilder().tag(builder.build()).build();
    }

}
