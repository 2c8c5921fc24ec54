// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class ConnectScreen extends Screen {
    public static final Component ABORT_CONNECTION = Component.translatable("connect.aborted");
    public static final Component UNKNOWN_HOST_MESSAGE = Component.translatable("disconnect.genericReason",
            Component.translatable("disconnect.unknownHost"));
    private volatile @Nullable Connection connection;
    private volatile boolean aborted;
    private final Screen parent;
    private final Component connectFailedTitle;
    private Component status = Component.translatable("connect.connecting");

    private ConnectScreen(Screen parent, Component connectFailedTitle) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.connectFailedTitle = connectFailedTitle;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress hostAndPort, ServerData data,
            boolean isQuickPlay, @Nullable TransferState transferState) {
        ConnectScreen screen = new ConnectScreen(parent, Component.translatable("connect.failed"));
        minecraft.gui.setScreen(screen);
        screen.connect(minecraft, hostAndPort, data, transferState);
    }

    /**
     * The body is empty in this stub, so no connection is ever opened and connection stays null.
     * In Minecraft this method resolves the address and connects on a separate thread, updating
     * the status as it goes.
     */
    private void connect(Minecraft minecraft, ServerAddress hostAndPort, ServerData server,
            @Nullable TransferState transferState) {
    }

    private void updateStatus(Component status) {
        this.status = status;
    }

    @Override
    public Component getNarrationMessage() {
        return status;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
        aborted = true;
        if (connection != null) connection.disconnect(ABORT_CONNECTION);
        minecraft.gui.setScreen(parent);
    }
}
