package dev.talrorix.translate.join;

import dev.talrorix.Talrorix;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.util.Util;

/**
 * The Java registry data used during the configuration phase: every {@code SYNCHRONIZED_REGISTRIES} entry, the registry ops over the static
 * and dynamic registries, both the known-pack-reduced and the full {@code ClientboundRegistryDataPacket} encodings and the tag payloads the
 * client receives before play. One instance serves every session; it is built once per process from the vanilla data pack.
 */
public final class JavaRegistries {

    /** The vanilla core built-in known pack the negotiated encoding reduces registries to. */
    public static final KnownPack CORE = BuiltInPackSource.CORE_PACK_INFO;

    /**
     * Completed once, either by load() with the built instance or by the background thread with
     * its failure. Nothing here ever resets it, so a failed build stays failed for the life of the
     * process.
     */
    private static final CompletableFuture<JavaRegistries> READY = new CompletableFuture<>();

    /**
     * Volatile so get() and isLoaded() on other threads see the instance that load() publishes. It
     * is assigned only after every map has been built and copied.
     */
    private static volatile JavaRegistries instance;

    /** Set once the background build has been started, whatever its outcome. */
    private static volatile boolean started;

    private final RegistryAccess.Frozen dynamic;
    private final RegistryOps<Tag> ops;
    private final Map<ResourceKey<? extends Registry<?>>, List<RegistrySynchronization.PackedRegistryEntry>> known;
    private final Map<ResourceKey<? extends Registry<?>>, List<RegistrySynchronization.PackedRegistryEntry>> full;
    private final Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags;

    private JavaRegistries(
            final RegistryAccess.Frozen dynamic,
            final RegistryOps<Tag> ops,
            final Map<ResourceKey<? extends Registry<?>>, List<RegistrySynchronization.PackedRegistryEntry>> known,
            final Map<ResourceKey<? extends Registry<?>>, List<RegistrySynchronization.PackedRegistryEntry>> full,
            final Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags) {
        this.dynamic = dynamic;
        this.ops = ops;
        this.known = known;
        this.full = full;
        this.tags = tags;
    }

    /**
     * The built registry data.
     *
     * @throws IllegalStateException if it has not been built
     */
    public static JavaRegistries get() {
        final var r = instance;
        if (r == null) {
            throw new IllegalStateException("Java registries are not loaded");
        }
        return r;
    }

    public static boolean isLoaded() {
        return instance != null;
    }

    /**
     * Completes with the built data, or with the failure when the build throws.
     */
    public static CompletableFuture<JavaRegistries> ready() {
        return READY;
    }

    /**
     * Builds the registry data once on a low-priority daemon thread. A failed build completes {@link #ready()} exceptionally and is not
     * started again.
     */
    public static synchronized void loadInBackground() {
        // Checked and set under the class monitor, so concurrent callers start at most one build
        // thread. The flag is set before the thread runs, so a failure does not allow a retry.
        if (started) {
            return;
        }

        started = true;

        final var thread = new Thread(() -> {
            try {
                load();
            } catch (final Throwable t) {
                Talrorix.LOG.error("Could not build the Java registries for Bedrock sessions", t);
                READY.completeExceptionally(t);
            }
        }, "Talrorix registries");

        // Daemon so the build never keeps the JVM alive at shutdown. Minimum priority so it yields
        // to other work.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Loads the registries from the client's vanilla data pack.
     */
    public static synchronized JavaRegistries load() {
        // Repeated calls return the same instance. Both load() and loadInBackground() lock the
        // class monitor, so a direct call waits for a build already in progress.
        if (instance != null) {
            return instance;
        }

        final var startNanos = System.nanoTime();

        final var repository = ServerPacksSource.createVanillaTrustedRepository();

        // Reload discovers the available packs, and setSelected picks "vanilla" from among them.
        repository.reload();
        repository.setSelected(List.of("vanilla"));

        final var packs = repository.openAllSelected();

        // The resource manager and its opened packs are closed whether the build succeeds or
        // throws.
        try (final CloseableResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs)) {
            final var staticAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
            final var tags = new HashMap<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload>();
            final var pendingStatic = new ArrayList<Registry.PendingTags<?>>();

            // Static registry tags load first against the built-in registries (Block, Item, …) so that dynamic registry data can resolve
            // tags against them.
            staticAccess.registries().forEach(entry -> loadStaticTags(resources, entry.value(), tags, pendingStatic));

            // The lookups carrying updated static tags, used as the tag resolution context while reading dynamic registry data.
            final var context = TagLoader.buildUpdatedLookups(staticAccess, pendingStatic);

            // Blocks this thread until the background executor has read every synchronized
            // registry. A read failure surfaces here and fails the build.
            final var dynamic = RegistryDataLoader.load(
                    resources,
                    context,
                    RegistryDataLoader.SYNCHRONIZED_REGISTRIES,
                    Util.backgroundExecutor()).join();

            // The dynamic registries' tags, as loaded along with their data.
            dynamic.registries().forEach(entry -> {
                final var payload = payload(entry.value());

                // Registries without tags get no payload entry, the same rule the static
                // registries follow.
                if (!payload.isEmpty()) {
                    tags.put(entry.key(), payload);
                }
            });

            // The registry-entry ops serialize against the static and the dynamic registries together.
            final RegistryOps<Tag> ops = new RegistryAccess.ImmutableRegistryAccess(
                    Stream.concat(
                            staticAccess.registries(),
                            dynamic.registries())).freeze().createSerializationContext(NbtOps.INSTANCE);

            // The insertion order is lost when Map.copyOf builds the stored map, so order()
            // supplies the send order instead.
            final var known = new LinkedHashMap<ResourceKey<? extends Registry<?>>, List<RegistrySynchronization.PackedRegistryEntry>>();

            // With CORE as the shared known pack, entries that come from it are packed without
            // data, since the client already has them.
            RegistrySynchronization.packRegistries(ops, dynamic, Set.of(CORE), (key, entries) -> known.put(key, List.copyOf(entries)));

            final var full = new LinkedHashMap<ResourceKey<? extends Registry<?>>, List<RegistrySynchronization.PackedRegistryEntry>>();

            // An empty known-pack set makes every entry carry its data; encoded() relies on this.
            RegistrySynchronization.packRegistries(ops, dynamic, Set.of(), (key, entries) -> full.put(key, List.copyOf(entries)));

            // Assigned before READY completes, so callbacks that call get() find the instance.
            instance = new JavaRegistries(
                    dynamic,
                    ops,
                    Map.copyOf(known),
                    Map.copyOf(full),
                    Map.copyOf(tags));

            READY.complete(instance);

            Talrorix.LOG.debug(
                    "Java registries for Bedrock sessions built in {} ms ({} registries, {} tag sets)",
                    (System.nanoTime() - startNanos) / 1_000_000, known.size(), tags.size());

            return instance;
        }
    }

    /**
     * Loads one static registry's tags: a registry without any tags records nothing.
     */
    private static <T> void loadStaticTags(
            final CloseableResourceManager resources,
            final Registry<T> registry,
            final Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> out,
            final List<Registry.PendingTags<?>> pending) {
        final Map<TagKey<T>, List<Holder<T>>> loaded = TagLoader.loadTagsForRegistry(
                resources,
                registry.key(),
                (id, required) -> registry.get(id));

        if (loaded.isEmpty()) {
            return;
        }

        final var ids = new HashMap<Identifier, IntList>();

        loaded.forEach((tag, holders) -> {
            final IntList list = new IntArrayList(holders.size());

            for (final Holder<T> holder : holders) {
                // Only registered entries have a network id.
                if (holder.kind() == Holder.Kind.REFERENCE) {
                    list.add(registry.getId(holder.value()));
                }
            }

            ids.put(tag.location(), list);
        });

        out.put(registry.key(), new TagNetworkSerialization.NetworkPayload(ids));

        // The pending tags are only gathered here and turned into lookups by buildUpdatedLookups;
        // nothing in this class binds them to the built-in registry.
        pending.add(registry.prepareTagReload(new TagLoader.LoadResult<>(registry.key(), loaded)));
    }

    /**
     * Serializes a loaded registry's tags to the network payload.
     */
    private static <T> TagNetworkSerialization.NetworkPayload payload(final Registry<T> registry) {
        final var ids = new HashMap<Identifier, IntList>();

        // Same filter as for static tags: only reference holders have a network id, so direct
        // holders are left out of the id lists.
        registry.getTags().forEach(tag -> {
            final IntList list = new IntArrayList(tag.size());

            for (final Holder<T> holder : tag) {
                if (holder.kind() == Holder.Kind.REFERENCE) {
                    list.add(registry.getId(holder.value()));
                }
            }

            ids.put(tag.key().location(), list);
        });

        return new TagNetworkSerialization.NetworkPayload(ids);
    }

    /**
     * The registry's entries prepared for one session: the known-pack reduced encoding when the client negotiated vanilla, the full one
     * otherwise.
     */
    public List<RegistrySynchronization.PackedRegistryEntry> entries(final ResourceKey<? extends Registry<?>> registry, final boolean negotiated) {
        final var table = negotiated ? this.known : this.full;
        final var entries = table.get(registry);

        // A registry with no packed entries yields an empty list, never null.
        return entries == null ? List.of() : entries;
    }

    /**
     * The encoded value of one entry in the full encoding, a fresh copy the caller may retain.
     */
    public Optional<Tag> encoded(final ResourceKey<? extends Registry<?>> registry, final Identifier id) {
        // Linear scan on every call. The copy keeps callers from mutating the shared cached tag.
        for (final var entry : entries(registry, false)) {
            if (entry.id().equals(id)) {
                return entry.data().map(Tag::copy);
            }
        }

        return Optional.empty();
    }

    public Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags() {
        return tags;
    }

    /**
     * The loaded dynamic registries.
     */
    public RegistryAccess.Frozen dynamic() {
        return dynamic;
    }

    public RegistryOps<Tag> ops() {
        return ops;
    }

    /**
     * The registry send order the client expects.
     */
    public static List<ResourceKey<? extends Registry<?>>> order() {
        // Follows the order of SYNCHRONIZED_REGISTRIES. A new mutable list is returned on every
        // call.
        final var keys = new ArrayList<ResourceKey<? extends Registry<?>>>();

        for (final var data : RegistryDataLoader.SYNCHRONIZED_REGISTRIES) {
            keys.add(data.key());
        }

        return keys;
    }
}
