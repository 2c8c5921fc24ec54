// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.scores.Scoreboard;
import org.jspecify.annotations.Nullable;

public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    private @Nullable ClientLevel level;
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private final ClientSuggestionProvider suggestionsProvider;
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();
    private final Scoreboard scoreboard = new Scoreboard();
    private final RegistryAccess.Frozen registryAccess;
    private boolean clientLoaded;

    public ClientPacketListener(Minecraft minecraft, Connection connection, @Nullable ServerData serverData,
            RegistryAccess.Frozen registryAccess) {
        super(minecraft, connection, serverData);
        this.registryAccess = registryAccess;
        this.suggestionsProvider = new ClientSuggestionProvider(this, minecraft);
    }

    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }

    public ClientWaypointManager getWaypointManager() {
        return waypointManager;
    }

    public Scoreboard scoreboard() {
        return scoreboard;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    /**
     * Sends nothing here; the game sends a chat packet to the server.
     */
    public void sendChat(String message) {
    }

    /**
     * Sends nothing here; the game sends a command packet to the server.
     */
    public void sendCommand(String command) {
    }

    /**
     * Loads no chunk and queues an empty task; the game's handler loads the chunk and queues a
     * task that applies its light data.
     */
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        if (level != null) level.queueLightUpdate(() -> { });
    }

    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        queueLightRemoval(packet);
    }

    private void queueLightRemoval(ClientboundForgetLevelChunkPacket packet) {
        if (level != null) level.queueLightUpdate(() -> { });
    }

    private void applyLightData(int x, int z, ClientboundLightUpdatePacketData data, boolean scheduleRebuild) {
    }

    public void tick() {
    }
}
