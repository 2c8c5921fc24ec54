/*
 * Keeps Bedrock bundle contents, which sit in 64 dynamic slots keyed by the bundle id from the
 * item's NBT tag, in line with the Java bundle. refresh reads those slots through the
 * InventoryTracker, saves the list cut after its last filled slot in the session's BundleStore,
 * and re-sends every non-dynamic slot that holds the same bundle. addChanges works the other way:
 * it rebuilds what the dynamic slots should hold after a Java click and adds one Change for each
 * slot that differs. cleanup drops both the tracker's dynamic slots and the stored list for an id.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.translate.item.BundleStore;
import dev.talrorix.translate.item.ItemTranslator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * Keeps Bedrock bundle contents, held in dynamic container slots, in step with the Java bundle contents.
 */
final class BundleSync {

    /** Bedrock bundle contents occupy exactly this many dynamic slots. */
    static final int SLOTS = 64;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private BundleSync() {
    }

    /** The Bedrock bundle id in the item's {@code bundle_id} tag, when this item is a bundle. */
    static Integer bundleId(ItemData item) {
        if (ItemTranslator.isEmpty(item) || item.getTag() == null) {
            return null;
        }
        // The tag value must be a Number. A missing key or any other type gives null, and the
        // value is cut to an int by intValue().
        return item.getTag().get("bundle_id") instanceof Number id ? id.intValue() : null;
    }

    /**
     * Stores the bundle's dynamic slots up to the last non-empty one and re-pushes every non-dynamic slot holding
     * this bundle.
     */
    static void refresh(InventoryTracker t, int id) {
        List<ItemData> contents = new ArrayList<>();
        // With -1 as the start, a bundle with every slot empty is stored as an empty list.
        int last = -1;
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemData item = t.item(BSlot.dynamic(id, slot));
            contents.add(item);
            if (!ItemTranslator.isEmpty(item)) {
                last = slot;
            }
        }
        // Gaps before the last filled slot are kept so list indices stay equal to slot numbers.
        // With items in slots 0 and 5, six entries are stored and 1 to 4 are empty.
        t.session.state(BundleStore.class).set(id, contents.subList(0, last + 1));
        List<BSlot> holders = new ArrayList<>();
        for (BSlot slot : t.mirror.slots()) {
            if (slot.area() == BSlot.Area.DYNAMIC) {
                continue;
            }
            Integer bundle = bundleId(t.item(slot));
            // id is an int, so bundle is unboxed and compared by value, not by reference.
            if (bundle != null && bundle == id) {
                holders.add(slot);
            }
        }
        // Nothing is pushed when no slot holds this bundle.
        if (!holders.isEmpty()) {
            t.push(holders);
        }
    }

    /** Forgets a bundle's dynamic slots and stored contents. */
    static void cleanup(InventoryTracker t, int id) {
        t.mirror.clear(BSlot.Area.DYNAMIC, id);
        t.session.state(BundleStore.class).remove(id);
    }

    /**
     * Adds the dynamic slot changes that turn the bundle's current Bedrock contents into the Java contents after
     * the click. Gives up without changes when an added kind finds no free slot.
     */
    static void addChanges(InventoryTracker t, ItemStack javaBefore, ItemStack javaAfter,
            ItemData bedrockBundle, List<ClickTranslator.Change> out) {
        Integer id = bundleId(bedrockBundle);
        if (id == null) {
            return;
        }
        BundleContents before = javaBefore.get(DataComponents.BUNDLE_CONTENTS);
        BundleContents after = javaAfter.get(DataComponents.BUNDLE_CONTENTS);
        // Nothing changes unless both stacks carry bundle contents and those contents differ.
        if (before == null || after == null || before.equals(after)) {
            return;
        }
        List<ItemData> current = new ArrayList<>();
        for (int slot = 0; slot < SLOTS; slot++) {
            current.add(t.item(BSlot.dynamic(id, slot)));
        }
        // current stays as the snapshot. expected is the copy that gets edited, and the two are
        // compared at the end.
        List<ItemData> expected = new ArrayList<>(current);
        List<ItemData> wanted = new ArrayList<>();
        for (ItemStackTemplate template : after.items()) {
            wanted.add(ItemTranslator.toBedrock(t.session, template.create()));
        }
        // Kinds come from the wanted items first, then from filled Bedrock slots, so an item found
        // only on the Bedrock side gets want 0 and is removed.
        List<ItemData> kinds = new ArrayList<>();
        for (ItemData item : wanted) {
            if (kinds.stream().noneMatch(k -> ItemTranslator.sameItem(k, item))) {
                kinds.add(item);
            }
        }
        for (ItemData item : current) {
            if (!ItemTranslator.isEmpty(item) && kinds.stream().noneMatch(k -> ItemTranslator.sameItem(k, item))) {
                kinds.add(item);
            }
        }
        for (ItemData kind : kinds) {
            // Example: Java wants 10 arrows and slot 2 holds 4. diff is 6 and slot 2 becomes 10.
            // With no arrows present, the first empty slot gets 6.
            int want = wanted.stream().filter(w -> ItemTranslator.sameItem(w, kind)).mapToInt(ItemData::getCount).sum();
            int have = expected.stream().filter(w -> !ItemTranslator.isEmpty(w)
                    && ItemTranslator.sameItem(w, kind)).mapToInt(ItemData::getCount).sum();
            int diff = want - have;
            if (diff > 0) {
                int slot = -1;
                // The whole surplus goes to the lowest-numbered matching slot. No stack size limit
                // is checked.
                for (int i = 0; i < SLOTS && slot < 0; i++) {
                    if (!ItemTranslator.isEmpty(expected.get(i)) && ItemTranslator.sameItem(expected.get(i), kind)) {
                        slot = i;
                    }
                }
                if (slot >= 0) {
                    expected.set(slot, ItemTranslator.withCount(expected.get(slot),
                            expected.get(slot).getCount() + diff));
                } else {
                    for (int i = 0; i < SLOTS && slot < 0; i++) {
                        if (ItemTranslator.isEmpty(expected.get(i))) {
                            slot = i;
                        }
                    }
                    if (slot < 0) {
                        // out is written only in the final loop, so returning here adds no partial
                        // changes.
                        return;
                    }
                    // A new stack in an empty slot starts without a net id
                    expected.set(slot, ItemTranslator.withNetId(ItemTranslator.withCount(kind, diff), 0));
                }
            } else if (diff < 0) {
                int remove = -diff;
                // Removal starts at the highest slot. Example: 5 in slot 1, 3 in slot 4, remove 4
                // leaves slot 4 at 0 and slot 1 at 4.
                for (int i = SLOTS - 1; i >= 0 && remove > 0; i--) {
                    ItemData there = expected.get(i);
                    if (!ItemTranslator.isEmpty(there) && ItemTranslator.sameItem(there, kind)) {
                        int n = Math.min(remove, there.getCount());
                        expected.set(i, ItemTranslator.withCount(there, there.getCount() - n));
                        remove -= n;
                    }
                }
            }
        }
        for (int i = 0; i < SLOTS; i++) {
            // A Change is made only for slots whose view differs, and each one carries the
            // DYNAMIC_CONTAINER type with the slot index and the NORMAL kind.
            if (!Mirror.sameView(current.get(i), expected.get(i))) {
                MenuLayout.Spec spec = new MenuLayout.Spec(BSlot.dynamic(id, i),
                        ContainerSlotType.DYNAMIC_CONTAINER, i, MenuLayout.Kind.NORMAL);
                out.add(new ClickTranslator.Change(spec, current.get(i), expected.get(i)));
            }
        }
    }
}
