// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.tags;

import it.unimi.dsi.fastutil.ints.IntList;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class TagNetworkSerialization {
    private TagNetworkSerialization() {
    }

    public record NetworkPayload(Map<Identifier, IntList> tags) {
        public boolean isEmpty() {
            return tags.isEmpty();
        }
    }
}
