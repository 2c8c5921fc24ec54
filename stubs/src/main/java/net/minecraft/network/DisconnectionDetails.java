// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public record DisconnectionDetails(Component reason) {
}
