// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.Map;
import net.minecraft.resources.Identifier;

public record TransferState(Map<Identifier, byte[]> cookies) {
}
