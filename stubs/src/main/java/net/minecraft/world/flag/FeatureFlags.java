// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.Identifier;

public final class FeatureFlags {
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry();
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of(Identifier.withDefaultNamespace("vanilla")));

    private FeatureFlags() {
    }
}
