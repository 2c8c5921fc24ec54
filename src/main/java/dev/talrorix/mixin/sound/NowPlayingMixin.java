/*
 * Cancels the HUD's now-playing call at its head whenever SessionManager reports an active
 * session, and counts each suppression in DebugStats.
 */
package dev.talrorix.mixin.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.SessionManager;

import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the "Now Playing" popup while a session is active, by cancelling
 * {@link Hud#setNowPlaying(Component)}.
 */
@Mixin(Hud.class)
abstract class NowPlayingMixin {
    @Inject(method = "setNowPlaying", at = @At("HEAD"), cancellable = true)
    private void talrorix$serverPopupOnly(Component song, CallbackInfo ci) {
        // Outside a session this returns early, so vanilla runs and nothing is counted.
        if (!SessionManager.isActive()) return;
        DebugStats.inc("sound.client.nowPlayingSuppressed");
        // Cancelling at HEAD skips the entire vanilla body for this call.
        ci.cancel();
    }
}
