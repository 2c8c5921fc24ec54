// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.Identifier;

/** A set of enabled feature flags, by name. */
public record FeatureFlagSet(Set<Identifier> names) {
}
