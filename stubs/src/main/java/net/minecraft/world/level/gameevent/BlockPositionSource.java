// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.BlockPos;

public record BlockPositionSource(BlockPos pos) implements PositionSource {
}
