// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import net.minecraft.world.item.ItemStackTemplate;

public record PotDecorations(Optional<ItemStackTemplate> back, Optional<ItemStackTemplate> left,
        Optional<ItemStackTemplate> right, Optional<ItemStackTemplate> front) {
}
