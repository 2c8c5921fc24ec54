// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.repository.KnownPack;

public final class RegistrySynchronization {
    private RegistrySynchronization() {
    }

    /** Packs each registry's entries (id only; plain: no element data is encoded). */
    public static void packRegistries(RegistryOps<Tag> ops, RegistryAccess registries, Set<KnownPack> knownPacks,
            BiConsumer<ResourceKey<? extends Registry<?>>, List<PackedRegistryEntry>> out) {
        // Every registry given is packed here and knownPacks is ignored; Minecraft sends only its
        // network-synced registries.
        registries.registries().forEach(entry -> {
            List<PackedRegistryEntry> packed = new ArrayList<>();
            for (Identifier id : entry.value().keySet()) packed.add(new PackedRegistryEntry(id, Optional.empty()));
            out.accept(entry.key(), packed);
        });
    }

    public record PackedRegistryEntry(Identifier id, Optional<Tag> data) {
    }
}
