// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.resources.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class ServerPackManager {
    private final Map<UUID, Path> packs = new LinkedHashMap<>();
    private final Map<UUID, CompletableFuture<Void>> feedback = new LinkedHashMap<>();
    private PackPromptStatus packPromptStatus = PackPromptStatus.PENDING;

    public void resetPromptStatus(PackPromptStatus status) {
        this.packPromptStatus = status;
    }

    public void allowServerPacks() {
        packPromptStatus = PackPromptStatus.ALLOWED;
    }

    public void rejectServerPacks() {
        packPromptStatus = PackPromptStatus.DECLINED;
    }

    public void pushLocalPack(UUID id, Path path) {
        packs.put(id, path);
        CompletableFuture<Void> future = feedback.remove(id);
        if (future != null) future.complete(null);
    }

    public CompletableFuture<Void> waitForPackFeedback(UUID id) {
        return feedback.computeIfAbsent(id, key -> new CompletableFuture<>());
    }

    public void popPack(UUID id) {
        packs.remove(id);
    }

    public void popAll() {
        packs.clear();
    }

    public enum PackPromptStatus {
        PENDING, ALLOWED, DECLINED
    }
}
