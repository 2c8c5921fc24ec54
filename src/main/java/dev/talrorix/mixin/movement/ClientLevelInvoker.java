/*
 * Exposes ClientLevel's getBlockStatePredictionHandler, returning the level's
 * BlockStatePredictionHandler to code that casts a ClientLevel to this interface.
 */
package dev.talrorix.mixin.movement;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ClientLevel.class)
public interface ClientLevelInvoker {
    @Invoker("getBlockStatePredictionHandler")
    BlockStatePredictionHandler talrorix$blockStatePredictionHandler();
}
