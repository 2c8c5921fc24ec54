/*
 * Hooks both SoundManager entry points, play and playDelayed, at their heads and passes each
 * SoundInstance to ClientSoundLog.record before vanilla code runs. Neither hook cancels.
 */
package dev.talrorix.mixin.sound;

import dev.talrorix.translate.sound.client.ClientSoundLog;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records every sound request, immediate or delayed, in {@link ClientSoundLog} before
 * {@link SoundManager} hands it to the {@link SoundEngine}.
 */
@Mixin(SoundManager.class)
abstract class SoundManagerMixin {
    /**
     * play returns a PlayResult, hence the returnable callback; the result is not read here.
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void talrorix$record(SoundInstance instance,
            CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        ClientSoundLog.record(instance);
    }

    @Inject(method = "playDelayed", at = @At("HEAD"))
    private void talrorix$recordDelayed(SoundInstance instance, int delay, CallbackInfo ci) {
        // The delay is ignored, so a delayed sound is logged when requested, not when it starts.
        ClientSoundLog.record(instance);
    }
}
