// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.server;

import java.util.ArrayList;
import java.util.List;
import org.jspecify.annotations.Nullable;

public final class LanServerDetection {
    private LanServerDetection() {
    }

    public static class LanServerList {
        private final List<LanServer> servers = new ArrayList<>();
        private boolean isDirty;

        /**
         * Always null here, as nothing marks the list dirty; the game fills it from LAN
         * broadcasts.
         */
        public synchronized @Nullable List<LanServer> takeDirtyServers() {
            if (!isDirty) return null;
            isDirty = false;
            return List.copyOf(servers);
        }
    }
}
