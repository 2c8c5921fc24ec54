// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    /**
     * Builds a Named set with a null tag key here; Minecraft returns a separate Direct set type.
     */
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new Named<>(null, holders);
    }

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> holders;

        public Named(TagKey<T> key, List<? extends Holder<T>> holders) {
            this.key = key;
            this.holders = List.copyOf(holders);
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public int size() {
            return holders.size();
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return holders.iterator();
        }
    }
}
