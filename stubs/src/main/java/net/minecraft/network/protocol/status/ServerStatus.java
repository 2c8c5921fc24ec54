// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.status;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;

/**
 * Lacks the game's version, favicon and secure-chat components.
 */
public record ServerStatus(Component description, Optional<Players> players) {
    public record Players(int max, int online, List<GameProfile> sample) {
    }
}
