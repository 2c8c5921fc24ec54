// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ResourceManager;

public final class RegistryDataLoader {
    public static final List<RegistryData<?>> SYNCHRONIZED_REGISTRIES = List.of(
            new RegistryData<>(Registries.BIOME),
            new RegistryData<>(Registries.TRIM_PATTERN),
            new RegistryData<>(Registries.TRIM_MATERIAL),
            new RegistryData<>(Registries.WOLF_VARIANT),
            new RegistryData<>(Registries.WOLF_SOUND_VARIANT),
            new RegistryData<>(Registries.PIG_VARIANT),
            new RegistryData<>(Registries.PIG_SOUND_VARIANT),
            new RegistryData<>(Registries.FROG_VARIANT),
            new RegistryData<>(Registries.CAT_VARIANT),
            new RegistryData<>(Registries.CAT_SOUND_VARIANT),
            new RegistryData<>(Registries.COW_VARIANT),
            new RegistryData<>(Registries.COW_SOUND_VARIANT),
            new RegistryData<>(Registries.CHICKEN_VARIANT),
            new RegistryData<>(Registries.CHICKEN_SOUND_VARIANT),
            new RegistryData<>(Registries.ZOMBIE_NAUTILUS_VARIANT),
            new RegistryData<>(Registries.PAINTING_VARIANT),
            new RegistryData<>(Registries.DIMENSION_TYPE),
            new RegistryData<>(Registries.DAMAGE_TYPE),
            new RegistryData<>(Registries.BANNER_PATTERN),
            new RegistryData<>(Registries.ENCHANTMENT),
            new RegistryData<>(Registries.JUKEBOX_SONG),
            new RegistryData<>(Registries.INSTRUMENT),
            new RegistryData<>(Registries.VILLAGER_PROFESSION),
            new RegistryData<>(Registries.VILLAGER_TYPE),
            new RegistryData<>(Registries.WORLD_CLOCK));

    private RegistryDataLoader() {
    }

    /** Plain: builds an empty registry for each requested key; no data files are read. */
    public static CompletableFuture<RegistryAccess.Frozen> load(ResourceManager resources,
            RegistryAccess.Frozen context, List<RegistryData<?>> registries, Executor executor) {
        // The context argument is never read either, while the game resolves references between
        // registries through it.
        return CompletableFuture.supplyAsync(() -> {
            List<RegistryAccess.RegistryEntry<?>> entries = new ArrayList<>();
            for (RegistryData<?> data : registries) entries.add(data.create());
            return new RegistryAccess.ImmutableRegistryAccess(entries.stream()).freeze();
        }, executor);
    }

    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key) {
        RegistryAccess.RegistryEntry<T> create() {
            return new RegistryAccess.RegistryEntry<>(key, new Registry<>(key));
        }
    }
}
