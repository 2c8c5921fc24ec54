// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.Identifier;

public final class FeatureFlagRegistry {
    FeatureFlagRegistry() {
    }

    public Set<Identifier> toNames(FeatureFlagSet set) {
        return set.names();
    }
}
