package dev.talrorix.mixin.world;

import dev.talrorix.translate.world.light.ClientLight;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the level to {@link ClientLight} after each light-update poll so pending chunk light
 * tasks can be processed.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelLightMixin {
    @Inject(method = "pollLightUpdates", at = @At("TAIL"))
    private void talrorix$lightPendingChunks(CallbackInfo ci) {
        // Injected at TAIL, so vanilla's own poll has already run before the pending chunk light
        // tasks are handed over.
        ClientLight.onFrame((ClientLevel) (Object) this);
    }
}
