// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;

public record PackLocationInfo(String id, Component title) {
}
