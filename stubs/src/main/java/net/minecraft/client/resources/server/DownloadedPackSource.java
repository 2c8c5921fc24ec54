// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.resources.server;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.FilePackResources;

public class DownloadedPackSource {
    private final ServerPackManager manager = new ServerPackManager();

    /**
     * The connection is ignored here; the game uses it to send pack status back to the server.
     */
    public void configureForServerControl(Connection connection, ServerPackManager.PackPromptStatus status) {
        manager.resetPromptStatus(status);
    }

    public void allowServerPacks() {
        manager.allowServerPacks();
    }

    public void rejectServerPacks() {
        manager.rejectServerPacks();
    }

    public void pushLocalPack(UUID id, Path path) {
        manager.pushLocalPack(id, path);
    }

    public CompletableFuture<Void> waitForPackFeedback(UUID id) {
        return manager.waitForPackFeedback(id);
    }

    public void popPack(UUID id) {
        manager.popPack(id);
    }

    private void loadRequestedPacks(List<Path> packs) {
        for (Path path : packs) new FilePackResources.FileResourcesSupplier(path);
    }

    public void cleanupAfterDisconnect() {
        manager.popAll();
    }
}
