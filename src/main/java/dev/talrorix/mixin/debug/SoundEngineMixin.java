package dev.talrorix.mixin.debug;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugProps;

import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Debug rig: while the rig runs, skips {@link SoundEngine#loadLibrary} so no audio device is
 * opened. Opt back in with {@code -Dtalrorix.rig.audio=on}.
 */
@Mixin(SoundEngine.class)
abstract class SoundEngineMixin {

    /**
     * Static, so the notice is logged once per process rather than once per engine.
     */
    @Unique
    private static boolean talrorix$logged;

    /**
     * Cancelling at HEAD skips the whole library load, so no device is ever opened.
     */
    @Inject(method = "loadLibrary", at = @At("HEAD"), cancellable = true)
    private void talrorix$noAudioDevice(CallbackInfo ci) {
        // Without the rig, or with the audio property on, vanilla loading runs untouched.
        if (!DebugProps.rigEnabled() || DebugProps.rigAudio()) return;
        if (!talrorix$logged) {
            talrorix$logged = true;
            Talrorix.LOG.info("Talrorix rig: sound engine not started (no audio device opened; "
                + "-Dtalrorix.rig.audio=on to allow)");
        }
        ci.cancel();
    }
}
