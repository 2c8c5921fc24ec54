/*
 * Makes ClientLevel implement LevelPredictionAccess, so interaction code can reach the level's
 * block-state prediction handler through the PredictionAccess contract.
 */
package dev.talrorix.mixin.interaction;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes {@link ClientLevel}'s {@link BlockStatePredictionHandler} to the
 * client-interaction subsystem through its predictions contract.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin implements ClientInteraction.LevelPredictionAccess {

    /**
     * Each level's own prediction handler, returned as-is by the method below.
     */
    @Shadow @Final private BlockStatePredictionHandler blockStatePredictionHandler;

    @Override
    public ClientInteraction.PredictionAccess talrorix$predictions() {
        // The cast relies on BlockStatePredictionHandlerMixin adding PredictionAccess to the
        // handler class; if that mixin is not applied, this throws ClassCastException.
        return (ClientInteraction.PredictionAccess) blockStatePredictionHandler;
    }
}
