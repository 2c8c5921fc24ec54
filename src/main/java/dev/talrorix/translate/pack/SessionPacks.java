package dev.talrorix.translate.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.mixin.pack.DownloadedPackSourceAccessor;
import dev.talrorix.mixin.pack.ServerPackManagerAccessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.resources.server.ServerPackManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.util.InclusiveRange;

/** Owns the session pack and registers it with the client. */
public final class SessionPacks {
    /** Resolves an in-memory pack back to its bytes by marker path. */
    private static final Map<Path, SessionPackBuilder.Result> REGISTERED = new ConcurrentHashMap<>();

    // The single applied session pack.
    private static UUID appliedId;
    private static String appliedHash;
    private static Path appliedPath;

    private SessionPacks() {
    }

    /** Hands back the RAM-backed stand-in for a marker path we registered. */
    public static FilePackResources.FileResourcesSupplier supplier(Path path) {
        // ConcurrentHashMap rejects a null key on get, hence the null check first.
        SessionPackBuilder.Result result = path == null ? null : REGISTERED.get(path);
        // Null for any path not registered here.
        return result == null ? null : new MemorySupplier(path, result);
    }

    /** Drops supplier bookkeeping when a session ends. */
    public static void onDisconnectCleanup() {
        // Only bookkeeping is dropped; nothing is popped from the client here.
        appliedId = null;
        appliedHash = null;
        appliedPath = null;
        REGISTERED.clear();
    }

    /** Whether the current session pack already carries this content. */
    public static boolean isApplied(String hash) {
        // A null hash never matches, even when nothing is applied.
        return hash != null && hash.equals(appliedHash);
    }

    /**
     * Pushes the pack into the client's download repository, allowing server
     * packs first where they are not yet allowed. Content that is already
     * applied is kept. The future completes with the client's feedback on
     * the pack.
     */
    public static CompletableFuture<Void> apply(SessionPackBuilder.Result built) {
        Minecraft minecraft = Minecraft.getInstance();
        DownloadedPackSource packs = minecraft.getDownloadedPackSource();
        String content = built.hash();
        // Same content is never re-registered.
        if (content.equals(appliedHash) && appliedId != null) {
            DebugStats.inc("pack.sessionPack.kept");
            return CompletableFuture.completedFuture(null);
        }
        // A name-based UUID from the hash, so the same content always gets the same pack id.
        UUID packId = UUID.nameUUIDFromBytes(
                ("talrorix-session-pack:" + content).getBytes(StandardCharsets.UTF_8));
        // For example, gameDirectory/talrorix/session-pack/<packId>.zip; this code never writes
        // that file.
        Path marker = new File(minecraft.gameDirectory,
                "talrorix/session-pack/" + packId + ".zip").toPath();

        // The previous content's pack is popped before the new one is pushed.
        UUID stale = appliedId;
        Path stalePath = appliedPath;
        // The same id is not popped, since the push below reuses it.
        if (stale != null && !stale.equals(packId)) {
            packs.popPack(stale);
        }

        if (promptStatus(packs) != ServerPackManager.PackPromptStatus.ALLOWED) {
            packs.allowServerPacks();
        }
        // Feedback is awaited before the push, so an answer the push triggers is not missed.
        CompletableFuture<Void> answered = packs.waitForPackFeedback(packId);
        // Registered before the push, so the marker already resolves when the client opens it.
        track(packId, content, marker, built);
        // The path is only a marker the supplier above answers for.
        packs.pushLocalPack(packId, marker);
        DebugStats.inc("pack.sessionPack.pushed");
        // A failed pack releases its registrations unless newer content took
        // the slot.
        return answered.whenComplete((ok, failure) -> {
            // The old registration is released only once feedback arrives, and kept when the
            // marker is unchanged.
            if (stalePath != null && !stalePath.equals(marker)) {
                REGISTERED.remove(stalePath);
            }
            // Only when this push still holds the slot; a newer apply in the meantime keeps its
            // own.
            if (failure != null && packId.equals(appliedId)) {
                appliedId = null;
                appliedHash = null;
                appliedPath = null;
                REGISTERED.remove(marker);
            }
        });
    }

    /** Books the supplier registration and the single applied slot for a push. */
    static void track(UUID packId, String content, Path marker, SessionPackBuilder.Result built) {
        // The previous marker stays registered until apply's completion removes it.
        REGISTERED.put(marker, built);
        appliedId = packId;
        appliedHash = content;
        appliedPath = marker;
    }

    /** Removes the session pack from the repository; a no-op when none is applied. */
    public static void removeApplied() {
        if (appliedId == null) {
            return;
        }
        // The method reference binds the current pack source before delegating.
        removeApplied(Minecraft.getInstance().getDownloadedPackSource()::popPack);
    }

    /** Pops through the given remover, then releases the slot's bookkeeping. */
    static void removeApplied(Consumer<UUID> pop) {
        if (appliedId == null) {
            return;
        }
        // The pop sees the id before the slot is cleared.
        pop.accept(appliedId);
        if (appliedPath != null) {
            REGISTERED.remove(appliedPath);
        }
        appliedId = null;
        appliedHash = null;
        appliedPath = null;
    }

    /**
     * The repository's pending prompt decision, read from its private
     * manager through accessors.
     */
    public static ServerPackManager.PackPromptStatus promptStatus(DownloadedPackSource packs) {
        // These casts depend on the accessor mixins being applied to both classes.
        ServerPackManager manager = ((DownloadedPackSourceAccessor) packs).talrorix$manager();
        return ((ServerPackManagerAccessor) manager).talrorix$promptStatus();
    }

    /** Serves a registered result from memory instead of a zip file. */
    private static final class MemorySupplier extends FilePackResources.FileResourcesSupplier {
        private final SessionPackBuilder.Result built;

        MemorySupplier(Path marker, SessionPackBuilder.Result built) {
            super(marker);
            this.built = built;
        }

        public PackMetadataResources openMetadata(PackLocationInfo location) {
            return new SessionPackResources(location, built);
        }

        public Stream<PackResources> openResources(PackLocationInfo location, Pack.Metadata metadata) {
            return Stream.of(new SessionPackResources(location, built));
        }
    }

    /** The pack.mcmeta bytes for the current client resource pack format. */
    public static byte[] packMeta(Component description) {
        PackFormat format = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES);
        // The supported range holds only the current format.
        PackMetadataSection section = new PackMetadataSection(description, new InclusiveRange<>(format));
        JsonElement json = PackMetadataSection.CLIENT_TYPE.codec()
                .encodeStart(JsonOps.INSTANCE, section)
                .getOrThrow(message -> new IllegalStateException("pack.mcmeta: " + message));
        JsonObject root = new JsonObject();
        root.add("pack", json);
        // The result has the shape {"pack": {...}}.
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

}
