package dev.talrorix.translate.item;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * Bundle contents keyed by bundle id, plus the set of bundles currently being expanded.
 */
public final class BundleStore {
    private final Int2ObjectMap<List<ItemData>> contents = new Int2ObjectOpenHashMap<>();
    private final IntSet expanding = new IntOpenHashSet();

    /** Marks a bundle as being expanded; false if it already was. */
    public boolean enter(final int bundleId) {
        // Lets a caller detect a bundle already being expanded further up, which breaks nesting
        // loops. Each successful enter needs a matching exit.
        return expanding.add(bundleId);
    }

    public void exit(final int bundleId) {
        expanding.remove(bundleId);
    }

    public void set(final int bundleId, final List<ItemData> items) {
        // Stored as an immutable copy, so later changes to the caller's list are not seen.
        contents.put(bundleId, List.copyOf(items));
    }

    public void remove(final int bundleId) {
        contents.remove(bundleId);
    }

    public List<ItemData> get(final int bundleId) {
        final List<ItemData> list = contents.get(bundleId);
        return list == null ? List.of() : list;
    }
}
