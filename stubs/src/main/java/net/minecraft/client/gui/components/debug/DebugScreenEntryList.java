// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    /**
     * Never filled here, so rebuilt lists stay empty, unlike the game, which loads saved statuses.
     */
    private final Map<Identifier, DebugScreenEntryStatus> allStatuses = new HashMap<>();
    private final List<Identifier> currentlyEnabled = new ArrayList<>();
    private boolean isOverlayVisible;

    public boolean isOverlayVisible() {
        return isOverlayVisible;
    }

    public void rebuildCurrentList() {
        currentlyEnabled.clear();
        for (Map.Entry<Identifier, DebugScreenEntryStatus> entry : allStatuses.entrySet()) {
            if (entry.getValue() == DebugScreenEntryStatus.ALWAYS_ON
                    || isOverlayVisible && entry.getValue() == DebugScreenEntryStatus.IN_OVERLAY) {
                currentlyEnabled.add(entry.getKey());
            }
        }
    }

}
