// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import java.time.Duration;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class ClientHandshakePacketListenerImpl implements PacketListener {
    private final Connection connection;
    private final Minecraft minecraft;
    private final @Nullable ServerData serverData;
    private final @Nullable Screen parent;
    private final boolean newWorld;
    private final @Nullable Duration worldLoadDuration;
    private final Consumer<Component> updateStatus;
    private final LevelLoadTracker levelLoadTracker;
    private final @Nullable TransferState transferState;

    public ClientHandshakePacketListenerImpl(Connection connection, Minecraft minecraft, @Nullable ServerData serverData,
            @Nullable Screen parent, boolean newWorld, @Nullable Duration worldLoadDuration,
            Consumer<Component> updateStatus, LevelLoadTracker levelLoadTracker, @Nullable TransferState transferState) {
        this.connection = connection;
        this.minecraft = minecraft;
        this.serverData = serverData;
        this.parent = parent;
        this.newWorld = newWorld;
        this.worldLoadDuration = worldLoadDuration;
        this.updateStatus = updateStatus;
        this.levelLoadTracker = levelLoadTracker;
        this.transferState = transferState;
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        minecraft.execute(() -> minecraft.gui.setScreen(
                new DisconnectedScreen(parent, Component.translatable("connect.failed"), details.reason())));
    }
}
