// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * Lacks the chat colours, main hand, server listing and particle status components of the game's
 * record.
 */
public record ClientInformation(String language, int viewDistance, ChatVisiblity chatVisibility, int modelCustomisation,
        boolean textFilteringEnabled) {
}
