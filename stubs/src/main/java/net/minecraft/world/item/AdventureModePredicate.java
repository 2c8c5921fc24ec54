// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.advancements.predicates.BlockPredicate;

public record AdventureModePredicate(List<BlockPredicate> predicates) {
}
