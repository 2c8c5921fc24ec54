// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import java.net.UnknownHostException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

public class ServerStatusPinger {
    /**
     * No-op here; the game connects and fills the status fields.
     */
    public void pingServer(ServerData serverData, Runnable onPersistentDataChange, Runnable onPongResponse,
            EventLoopGroupHolder eventLoopGroupHolder) throws UnknownHostException {
    }

    private void onPingFailed(Component failure, ServerData serverData) {
        serverData.status = failure;
        serverData.setState(ServerData.State.UNREACHABLE);
    }

    public void tick() {
    }

    public void removeAll() {
    }

    public static Component formatPlayerCount(int current, int max) {
        return Component.translatable("multiplayer.status.player_count", current, max);
    }
}
