// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;

public abstract class BlockBehaviour {
    protected BlockBehaviour() {
    }

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float speed = state.getDestroySpeed(level, pos);
        // Ignores the player and tool: the game divides the player's dig speed rather than 1, and
        // uses 100 rather than 30 without the right tool.
        return speed < 0 ? 0 : speed == 0 ? 1 : 1 / speed / 30;
    }
}
