// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");
    private final ClientPacketListener connection;
    private final BlockStatePredictionHandler blockStatePredictionHandler = new BlockStatePredictionHandler();
    private final Deque<Runnable> lightUpdateQueue = new ArrayDeque<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType);
        this.connection = connection;
    }

    public void queueLightUpdate(Runnable update) {
        lightUpdateQueue.add(update);
    }

    public void pollLightUpdates() {
        Runnable update;
        while ((update = lightUpdateQueue.poll()) != null) update.run();
    }

    BlockStatePredictionHandler getBlockStatePredictionHandler() {
        return blockStatePredictionHandler;
    }

    /**
     * Marks nothing here; the game's level flags these render sections for a rebuild.
     */
    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * Always an empty list here; the game's level yields its loaded entities.
     */
    public Iterable<Entity> entitiesForRendering() {
        return List.of();
    }

    public @Nullable Entity getEntity(UUID id) {
        return null;
    }

    public int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    public int getMinSectionY() {
        return getMinY() >> 4;
    }

    public int getMaxSectionY() {
        return getMaxY() >> 4;
    }
}
