// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FireworkRocketItem extends Item {
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always passes here; Minecraft boosts a gliding player.
        return InteractionResult.PASS;
    }
}
