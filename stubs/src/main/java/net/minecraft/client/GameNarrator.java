// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GameNarrator {
    private final List<Component> queued = new ArrayList<>();

    public void saySystemQueued(Component message) {
        // Messages are only collected here; nothing is spoken, unlike the client's narrator.
        queued.add(message);
    }
}
