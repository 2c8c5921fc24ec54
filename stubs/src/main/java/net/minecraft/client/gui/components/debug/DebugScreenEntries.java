// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components.debug;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    /**
     * Stays empty here; Minecraft registers its built-in debug entries.
     */
    private static final Map<Identifier, DebugScreenEntry> ENTRIES = new HashMap<>();

    private DebugScreenEntries() {
    }

    private static Identifier register(Identifier id, DebugScreenEntry entry) {
        ENTRIES.put(id, entry);
        return id;
    }

}
