// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.chat;

import java.util.UUID;

public final class RemoteChatSession {
    private RemoteChatSession() {
    }

    public record Data(UUID sessionId) {
    }
}
