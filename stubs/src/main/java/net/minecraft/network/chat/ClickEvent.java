// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
