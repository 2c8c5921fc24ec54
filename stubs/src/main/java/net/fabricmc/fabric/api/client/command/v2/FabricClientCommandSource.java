// Stand-in for Fabric Loader / Fabric API (not served here): only what the mod uses.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

/** The source client-side commands run with. */
public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);
}
