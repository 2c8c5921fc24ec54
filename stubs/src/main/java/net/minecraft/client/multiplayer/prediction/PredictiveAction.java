// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer.prediction;

import net.minecraft.network.protocol.Packet;

@FunctionalInterface
public interface PredictiveAction {
    Packet<?> predict(int sequence);
}
