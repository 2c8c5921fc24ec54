// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    /**
     * Drops all three arguments, which Minecraft keeps for its getters.
     */
    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
    }
}
