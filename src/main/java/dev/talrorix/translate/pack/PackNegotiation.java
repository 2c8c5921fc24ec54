/*
 * Runs one login's Bedrock pack negotiation from offer to loaded content. choose drops repeated
 * pack ids, builds an Offer per pack on the pack workers, asks PackPolicy for consent, then
 * preloads cached archives within a memory budget and completes with the ids to request. The
 * download side uses cached and downloaded, which share the zips map keyed as id_version. stack
 * records the server's order and reads the archives in that order into a PackContent, published
 * through loading and content. load only finds archives that preload or downloaded stored, so
 * stack is meant to follow them; Offer fields change on worker threads, hence volatile fields and
 * a synchronized offer map.
 */
package dev.talrorix.translate.pack;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.PackHandler;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.ServerTarget;
import dev.talrorix.translate.pack.content.BedrockPack;
import dev.talrorix.translate.pack.content.PackStack;
import dev.talrorix.translate.pack.content.ZipBytes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.cloudburstmc.protocol.bedrock.packet.ResourcePackStackPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;

/**
 * The Bedrock half of one login: which packs the server offered, what to do with them, and how they
 * ended up. Work runs on the pack workers, so the shared state is volatile or synchronized.
 */
public final class PackNegotiation implements PackHandler {
    /**
     * Lifecycle of one offer: OFFERED at creation, CACHED or DOWNLOADED once its bytes are held,
     * DECLINED when refused without cached bytes, MISSING when the stack names it but no bytes
     * exist, FAILED when opening threw, LOADED when opening succeeded.
     */
    public enum Status {
        OFFERED,
        CACHED,
        DOWNLOADED,
        DECLINED,
        MISSING,
        FAILED,
        LOADED
    }

    /**
     * Per-pack record; entry, wasCached and cachedName are fixed at construction, while the
     * volatile fields are rewritten by preload, downloaded and load from other threads.
     */
    public static final class Offer {
        public final ResourcePacksInfoPacket.Entry entry;
        public final boolean wasCached;
        public final String cachedName;
        /** What happened to this pack. Some failures are harmless, so this is never an exception. */
        public volatile Status status = Status.OFFERED;
        public volatile String name;
        public volatile boolean encrypted;
        public volatile String error;
        public volatile long bytes;

        Offer(ResourcePacksInfoPacket.Entry entry, boolean wasCached, String cachedName) {
            this.entry = entry;
            this.wasCached = wasCached;
            this.cachedName = cachedName;
            this.name = cachedName;
            // A first guess from a non-empty content key; load overwrites it with what the opened
            // pack reports.
            this.encrypted = entry.getContentKey() != null && !entry.getContentKey().isEmpty();
            // Starts as the advertised size and is replaced by the real archive length once bytes
            // are held.
            this.bytes = entry.getPackSize();
        }

        /**
         * Builds the same id_version string that cached, downloaded and load build by hand, so all
         * lookups in zips line up; for version 1.0.0 it ends in "_1.0.0".
         */
        public String key() {
            return entry.getPackId() + "_" + entry.getPackVersion();
        }

        /**
         * True only for a non-null, non-blank CDN URL.
         */
        public boolean viaCdn() {
            return entry.getCdnUrl() != null && !entry.getCdnUrl().isBlank();
        }
    }

    private final TalrorixSession session;

    /** Insertion order is the server's offer order. */
    private final Map<UUID, Offer> offers = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Archive bytes keyed as id_version; written by preload and downloaded, read by cached and
     * load, so a concurrent map is used.
     */
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    /**
     * How much pack memory this negotiation may hold: a quarter of the heap, clamped.
     */
    private static final long MIN_MEMORY_BUDGET = 192L * 1024 * 1024;
    private static final long MAX_MEMORY_BUDGET = 768L * 1024 * 1024;

    /**
     * A quarter of the maximum heap, kept between 192 and 768 MiB: a 4 GiB heap gives 1 GiB,
     * clamped to 768 MiB; a 512 MiB heap gives 128 MiB, raised to 192 MiB.
     */
    long memoryBudget = Math.clamp(Runtime.getRuntime().maxMemory() / 4, MIN_MEMORY_BUDGET, MAX_MEMORY_BUDGET);
    /**
     * Counts the cached archives preload keeps plus each opened pack's extraBytes; downloaded
     * archives are not added here.
     */
    private volatile long memoryUsed;

    /**
     * PENDING until consent arrives, then ACCEPTED or DECLINED; any failure in choose forces
     * DECLINED.
     */
    private volatile PackPolicy.Decision decision = PackPolicy.Decision.PENDING;
    /**
     * Null until stack runs; loading() hands out a completed EMPTY future in that case.
     */
    private volatile CompletableFuture<PackContent> loading;
    private volatile PackContent content;
    private volatile List<String> stackOrder = List.of();

    PackNegotiation(TalrorixSession session) {
        this.session = session;
    }

    public TalrorixSession session() {
        return session;
    }

    public List<Offer> offers() {
        synchronized (offers) {
            // Iterating a synchronized map's values requires holding its lock, so the copy is
            // taken inside it and callers get a snapshot in offer order.
            return List.copyOf(offers.values());
        }
    }

    public PackPolicy.Decision decision() {
        return decision;
    }

    public PackContent content() {
        return content;
    }

    public CompletableFuture<PackContent> loading() {
        CompletableFuture<PackContent> f = loading;
        return f != null ? f : CompletableFuture.completedFuture(PackContent.EMPTY);
    }

    public List<String> stackOrder() {
        return stackOrder;
    }

    // ---- negotiation ----

    @Override
    public CompletableFuture<Set<UUID>> choose(ServerTarget target, ResourcePacksInfoPacket info) {
        // Keeps the first entry per pack id and drops entries with no id: offers A, B, A again
        // give A, B.
        List<ResourcePacksInfoPacket.Entry> entries = new ArrayList<>();
        Set<UUID> seen = new LinkedHashSet<>();
        for (ResourcePacksInfoPacket.Entry e : info.getResourcePackInfos()) {
            if (e.getPackId() != null && seen.add(e.getPackId())) {
                entries.add(e);
            }
        }
        DebugStats.add("pack.offered", entries.size());
        // A separate future so the caller always gets a set, never an exception.
        CompletableFuture<Set<UUID>> result = new CompletableFuture<>();
        // Cache lookups in describe run on the pack workers, not the calling thread.
        CompletableFuture.supplyAsync(() -> describe(entries), PackWorkers.executor())
            .thenCompose(described -> {
                for (Offer o : described) {
                    // Offers are registered before the policy runs, since preload reads them back
                    // through offers().
                    offers.put(o.entry.getPackId(), o);
                }
                return PackPolicy.decide(session, target, info, described);
            })
            .thenCompose(accepted -> {
                decision = accepted ? PackPolicy.Decision.ACCEPTED : PackPolicy.Decision.DECLINED;
                // Reading cached packs happens on the pack workers.
                return CompletableFuture.supplyAsync(() -> preload(accepted), PackWorkers.executor());
            })
            .whenComplete((wanted, err) -> {
                // Failure anywhere in describe, the policy or preload ends with no packs requested
                // and the decision set to DECLINED.
                if (err != null) {
                    Talrorix.LOG.error("Choosing Bedrock packs failed; joining without them", err);
                    decision = PackPolicy.Decision.DECLINED;
                    result.complete(Set.of());
                } else {
                    result.complete(wanted);
                }
            });
        return result;
    }

    private List<Offer> describe(List<ResourcePacksInfoPacket.Entry> entries) {
        PackCache cache = PackCache.get();
        List<Offer> out = new ArrayList<>();
        for (ResourcePacksInfoPacket.Entry e : entries) {
            // A cache hit needs id, version, size and this server's origin to match; the stored
            // name is then looked up without the origin.
            boolean cached = cache.contains(e.getPackId(), e.getPackVersion(), e.getPackSize(), origin());
            // The name is cached next to the archive, so it is known before the file is read.
            out.add(new Offer(e, cached, cached ? cache.name(e.getPackId(), e.getPackVersion(), e.getPackSize()) : null));
        }
        return out;
    }

    /**
     * Load what is already cached, within the memory budget, and collect the packs to request.
     */
    private Set<UUID> preload(boolean accepted) {
        PackCache cache = PackCache.get();
        Set<UUID> wanted = new LinkedHashSet<>();
        for (Offer o : offers()) {
            ResourcePacksInfoPacket.Entry e = o.entry;
            if (o.wasCached) {
                // First check uses the advertised size, counting a negative size as zero; the
                // check below repeats it with the real length. Budget 192 MiB, used 150,
                // advertised 30 fits and is read; if the archive is really 50 MiB, 200 exceeds 192
                // and it is dropped.
                boolean fits = memoryUsed + Math.max(0, e.getPackSize()) <= memoryBudget;
                byte[] zip = fits ? cache.load(e.getPackId(), e.getPackVersion(), e.getPackSize(), origin()) : null;
                if (zip != null) {
                    if (memoryUsed + zip.length > memoryBudget) {
                        zip = null;
                        fits = false;
                    }
                }
                // If load returned null while the budget allowed it, nothing is logged and the
                // offer stays OFFERED.
                if (zip != null) {
                    memoryUsed += zip.length;
                    zips.put(o.key(), zip);
                    o.status = Status.CACHED;
                    o.bytes = zip.length;
                } else if (!fits) {
                    // The budget is what said no; say so.
                    DebugStats.inc("pack.limits.memory");
                    Talrorix.LOG.warn(
                        "Cached Bedrock pack {} does not fit the memory budget; {}",
                        e.getPackId(),
                        accepted ? "downloading it instead" : "skipped"
                    );
                }
            }
            // On acceptance every offered id is requested, cached ones included; preloaded bytes
            // stay in zips for cached to return.
            if (accepted) {
                wanted.add(e.getPackId());
            } else if (o.status != Status.CACHED) {
                o.status = Status.DECLINED;
            }
        }
        if (!accepted) {
            DebugStats.inc("pack.declined");
        }
        return wanted;
    }

    // ---- PackHandler ----

    @Override
    public byte[] cached(ResourcePacksInfoPacket.Entry entry) {
        // Returns only what preload or downloaded stored under this id_version, or null.
        return zips.get(entry.getPackId() + "_" + entry.getPackVersion());
    }

    @Override
    public void downloaded(ResourcePacksInfoPacket.Entry entry, byte[] zip) {
        String key = entry.getPackId() + "_" + entry.getPackVersion();
        // Replaces any bytes held for the same id_version.
        zips.put(key, zip);

        // An entry whose id was never offered still has its bytes stored but no status to update.
        Offer o = offers.get(entry.getPackId());
        if (o != null) {
            o.status = Status.DOWNLOADED;
            o.bytes = zip.length;
        }
        DebugStats.inc("pack.downloaded");
        DebugStats.add("pack.downloadedBytes", zip.length);

        // Store the download in the cache for later joins, keyed by this session's server.
        String origin = origin();
        PackWorkers.executor().execute(() ->
            PackCache.get().store(entry.getPackId(), entry.getPackVersion(), entry.getPackSize(), zip, null, origin)
        );
    }

    /**
     * Null when there is no session or target; otherwise the cache keys entries by the server's
     * host and port.
     */
    private String origin() {
        return session != null && session.target() != null
            ? PackCache.origin(session.target().host(), session.target().port())
            : null;
    }

    @Override
    public void stack(ResourcePacksInfoPacket info, ResourcePackStackPacket stack) {
        // The order is copied and also kept as id_version keys for stackOrder.
        List<ResourcePackStackPacket.Entry> order = new ArrayList<>(stack.getResourcePacks());
        List<String> keys = new ArrayList<>();
        for (ResourcePackStackPacket.Entry e : order) {
            keys.add(e.getPackId() + "_" + e.getPackVersion());
        }
        stackOrder = List.copyOf(keys);

        // The locale is read here, before the worker runs, and passed into load.
        String locale = PackPolicy.javaLocale();
        // Any failure inside load becomes EMPTY, so loading never completes exceptionally; content
        // stays null until the read finishes and is then set.
        loading = CompletableFuture
            .supplyAsync(() -> load(order, locale), PackWorkers.executor())
            .exceptionally(err -> {
                Talrorix.LOG.error("Reading the server's resource packs failed", err);
                return PackContent.EMPTY;
            });
        // Publish the finished content once it is read.
        loading.thenAccept(c -> content = c);
    }

    private PackContent load(List<ResourcePackStackPacket.Entry> order, String locale) {
        long started = System.nanoTime();
        List<BedrockPack> packs = new ArrayList<>();
        Set<String> opened = new LinkedHashSet<>();
        for (ResourcePackStackPacket.Entry s : order) {
            UUID id = parseUuid(s.getPackId());
            // Duplicates are detected by the parsed UUID, or by the trimmed, lower-cased raw id
            // when it does not parse; the first stack entry wins and later ones are counted and
            // skipped.
            if (!opened.add(id != null ? id.toString() : String.valueOf(s.getPackId()).trim().toLowerCase(Locale.ROOT))) {
                DebugStats.inc("pack.stackDuplicates");
                continue;
            }
            // An id that does not parse as a UUID can never be matched to an offer.
            Offer o = id == null ? null : offers.get(id);
            // Tries the stack's own id and version first, then the offer's key, which covers a
            // stack id written in a different case or format from the offered UUID.
            byte[] zip = zips.get(s.getPackId() + "_" + s.getPackVersion());
            if (zip == null && o != null) {
                zip = zips.get(o.key());
            }
            // Without bytes an offered pack becomes MISSING unless it was DECLINED, while an
            // unoffered one is only logged.
            if (zip == null) {
                if (o != null && o.status != Status.DECLINED) {
                    o.status = Status.MISSING;
                }
                if (o == null) {
                    Talrorix.LOG.debug("Stack pack {} was never offered; skipped", s.getPackId());
                }
                continue;
            }

            ResourcePacksInfoPacket.Entry offer = o != null ? o.entry : null;
            // Sub-pack comes from the stack entry when non-empty, else from the offer, else the
            // empty string.
            String subPack = s.getSubPackName() != null && !s.getSubPackName().isEmpty()
                ? s.getSubPackName() : offer != null ? offer.getSubPackName() : "";

            try {
                // The last argument is what is left of the memory budget, never below zero.
                BedrockPack pack = BedrockPack.open(
                    zip,
                    offer != null ? offer.getContentKey() : "",
                    offer != null ? offer.getContentId() : "",
                    subPack,
                    id,
                    s.getPackVersion(),
                    Math.max(0, memoryBudget - memoryUsed)
                );
                // Charging the pack's extra memory leaves less budget for each later pack in the
                // stack.
                memoryUsed += pack.extraBytes();
                packs.add(pack);
                if (o != null) {
                    o.name = pack.name;
                    o.encrypted = pack.encrypted;
                    // A DECLINED offer keeps that status even if its bytes opened.
                    if (o.status != Status.DECLINED) {
                        o.status = Status.LOADED;
                    }

                    // Only record the name of a pack that actually loaded.
                    if (o.status == Status.LOADED && (o.cachedName == null || !o.cachedName.equals(pack.name))) {
                        // Only a name different from the one cached at describe time is written
                        // back; offer is non-null here because o is.
                        PackCache.get().rememberName(offer.getPackId(), offer.getPackVersion(), offer.getPackSize(), pack.name);
                    }
                }
                DebugStats.inc("pack.loaded");
                if (pack.encrypted) {
                    DebugStats.inc("pack.decrypted");
                }
            } catch (Exception e) {
                // Failures are contained per pack: the offer records FAILED and the message, and
                // the loop continues.
                Talrorix.LOG.warn("Could not open Bedrock pack {}: {}", s.getPackId(), e.getMessage());
                DebugStats.inc("pack.failed");
                if (e instanceof ZipBytes.LimitException) {
                    DebugStats.inc("pack.limits.archive");
                }
                if (o != null) {
                    o.status = Status.FAILED;
                    o.error = e.getMessage();
                }
                // One bad pack must not cost the others their visuals.
            }
        }

        // Packs are handed over in stack order, skipped and failed ones left out.
        PackContent loaded = PackContent.build(new PackStack(packs), locale);
        Talrorix.LOG.info(
            "Read {} Bedrock resource pack(s) in {} ms",
            packs.size(),
            (System.nanoTime() - started) / 1_000_000
        );
        return loaded;
    }

    /**
     * Whether any Bedrock visuals should be drawn at all: only when the packs were accepted.
     */
    public boolean visualsAllowed() {
        // PENDING and DECLINED both return false.
        return decision == PackPolicy.Decision.ACCEPTED;
    }

    private static UUID parseUuid(String s) {
        try {
            // Trims and lower-cases before parsing; null or malformed input throws inside and
            // returns null.
            return UUID.fromString(s.trim().toLowerCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
