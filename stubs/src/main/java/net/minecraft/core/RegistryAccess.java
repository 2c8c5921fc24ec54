// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    Stream<RegistryEntry<?>> registries();

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        return registries().filter(e -> e.key().equals(key)).findFirst().map(e -> (Registry<E>) e.value());
    }

    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /**
     * Only snapshots the list of entries, so the registries themselves still accept registration;
     * Minecraft's freeze also freezes each registry.
     */
    default Frozen freeze() {
        List<RegistryEntry<?>> entries = registries().toList();
        return entries::stream;
    }

    default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
        return new RegistryOps<>(ops, this);
    }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        List<RegistryEntry<?>> entries = new ArrayList<>();
        for (Registry<?> registry : registries) entries.add(RegistryEntry.of(registry));
        return entries::stream;
    }

    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> of(Registry<T> registry) {
            return new RegistryEntry<>(registry.key(), registry);
        }
    }

    class ImmutableRegistryAccess implements RegistryAccess {
        private final List<RegistryEntry<?>> entries;

        public ImmutableRegistryAccess(Stream<RegistryEntry<?>> entries) {
            this.entries = entries.toList();
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return entries.stream();
        }
    }
}
