// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    private TagLoader() {
    }

    /** Plain: no tag files are read here, so every registry loads with no tags. */
    public static <T> Map<TagKey<T>, List<Holder<T>>> loadTagsForRegistry(ResourceManager resources,
            ResourceKey<? extends Registry<T>> registry, ElementLookup<T> lookup) {
        return Map.of();
    }

    public static RegistryAccess.Frozen buildUpdatedLookups(RegistryAccess.Frozen registries,
            List<Registry.PendingTags<?>> pending) {
        pending.forEach(Registry.PendingTags::apply);
        return registries;
    }

    @FunctionalInterface
    public interface ElementLookup<T> {
        Optional<? extends Holder<T>> get(Identifier id, boolean required);
    }

    public record LoadResult<T>(ResourceKey<? extends Registry<T>> key, Map<TagKey<T>, List<Holder<T>>> tags) {
    }
}
